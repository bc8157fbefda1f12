/*
 * Manages the stored project and its users. It finds or inserts the project for the app key,
 * chooses which stored user is active, and rewrites user ids. Each activation goes through a
 * UserActivation helper. The helper loads the project's users and the current active user when it
 * is built, then picks or reassigns a user and saves the project's activeUserId. A change of
 * active user or a reassignment calls resetBackendIdentifiers, which invokes onSdkConfigUpdate
 * with three nulls.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import app.event.query.EventValue

class CoreManager(
  private val validAppKey: String,
  private val projectRepository: IRepository,
  private val userRepository: IRepository
) : ICoreService {

  override var onSdkConfigUpdate: ((Long?, Long?, Long?) -> Unit)? = null

  /**
   * Если проекта не существует, то создаст и активирует его в противном случае получит и активирует существующий
   */
  override fun createOrActivateProject(): Project {
    var project = projectRepository
      .getAll(Project.columnsTypes)
      .firstOrNull { (it as Project).applicationKey == validAppKey }?.let { it as Project }

    if (project == null) {
      project = Project(applicationKey = validAppKey)
      projectRepository.insert(project)
    }
    return project
  }

  override fun createOrActivateUser(userId: String, project: Project, setByDefault: Boolean): User {
    val userHelper = UserActivation(userId, project, setByDefault)
    val user = userHelper.defineActiveUser()
    return userHelper.activateUser(user, project)
  }

  override fun createOrActivateDefaultUser(userId: String, project: Project): User {
    val userHelper = UserActivation(userId, project, true)
    val user = userHelper.defineDefaultUser()
    return userHelper.activateUser(user, project)
  }

  override fun replaceUserId(user: User, userId: String): User {
    // The old id moves to previousUserId and the user stops being the default. The row is updated
    // by its _id.
    user.apply {
      previousUserId = this.userId
      this.userId = userId
      isDefaultUser = false
    }
    userRepository.update(listOf(EventParam("_id", EventValue.LongValue(user.idKey))), user)
    return user
  }

  override fun checkUnityUserId(userId: String, project: Project) {
    val projectUsers = userRepository.getAll(User.columnsTypes)
      .filter { (it as User).projectId == project.idKey }
      .map { it as User }
    val activeUser = projectUsers
      .firstOrNull { it.idKey == project.activeUserId } ?: return

    // saveUser records whether anything changed. The id is replaced only when
    // isInvalidAdvertisingId is true for it.
    var saveUser = activeUser.userId?.isInvalidAdvertisingId() == true
    if (saveUser) {
      activeUser.userId = userId
    }

    // If another project user already has that id, the method returns before saving. For example,
    // with users x and y where active x is replaced by y, there are two matches and nothing is
    // written.
    if (projectUsers.filter { activeUser.userId == it.userId }.size > 1) {
      return
    }

    if (activeUser.previousUserId?.isInvalidAdvertisingId() == true) {
      activeUser.previousUserId = null
      saveUser = true
    }
    if (!saveUser) {
      return
    }

    userRepository.update(
      listOf(EventParam("_id", EventValue.LongValue(activeUser.idKey))),
      activeUser
    )
  }

  override fun resetBackendIdentifiers() {
    onSdkConfigUpdate?.invoke(null, null, null)
  }

  fun getAllUsers(): List<User> {
    return userRepository.getAll(User.columnsTypes) as List<User>
  }

  inner class UserActivation(
    private val userId: String,
    private val project: Project,
    private val setByDefault: Boolean
  ) : ICoreHelper {

    /**
     * Both fields are computed once when the helper is built. If no active user is found,
     * createUser inserts one at once, so building the helper can write to storage.
     */
    private val userList = userRepository
      .getAll(User.columnsTypes)
      .filter { (it as User).projectId == project.idKey }
      .mapNotNull { it as? User }
    private val currentUser =
      userList.firstOrNull { it.idKey == project.activeUserId } ?: createUser()

    /**
     * With setByDefault, a default current user with a different id is rewritten in place to the
     * requested id. Otherwise resolveUser picks the user.
     */
    override fun defineActiveUser() = if (setByDefault) {
      if (currentUser.isDefaultUser && currentUser.userId != userId)
        reassignCurrentUser()

      currentUser
    } else resolveUser()

    override fun defineDefaultUser() = if (currentUser.isDefaultUser) {
      currentUser
    } else resolveUser()

    override fun activateUser(currentUser: User, project: Project): User {
      // Identifiers are reset and the project is saved, matched by applicationKey, only when the
      // active user changes.
      if (project.activeUserId == null || project.activeUserId != currentUser.idKey) {
        resetBackendIdentifiers()
        project.activeUserId = currentUser.idKey
        projectRepository.update(
          listOf(EventParam("applicationKey", EventValue.StringValue(project.applicationKey))),
          project
        )
      }
      return currentUser
    }

    /**
     * A stored user with the requested id wins. Otherwise, with userCounting on, a default current
     * user is rewritten and a differently named one leads to a new inserted user. With it off, the
     * current user is rewritten in place. For example, with current user a, request b and no b
     * stored: counting on creates b, and counting off turns a into b with previousUserId a.
     */
    private fun resolveUser(): User {
      val userById = userList.firstOrNull { it.userId == userId }
      var user: User? = null

      if (userById != null) {
        user = userById
      } else {
        if (project.configuration.userCounting) {
          if (currentUser.isDefaultUser) {
            user = reassignCurrentUser()
          } else if (currentUser.userId != userId) {
            user = createUser()
          } else if (currentUser.userId == userId) {
            user = currentUser
          }
        } else {
          if (currentUser.userId != userId) {
            user = reassignCurrentUser()
          } else if (currentUser.userId == userId)
            user = currentUser
        }
      }

      return user!!
    }

    private fun createUser(): User {
      return User(projectId = project.idKey, userId = userId, isDefaultUser = setByDefault).apply {
        userRepository.insert(this)
      }
    }

    private fun reassignCurrentUser(): User {
      // Inside apply, userId resolves to the user's own field, so previousUserId receives the old
      // id before it is overwritten.
      return currentUser.apply {
        previousUserId = userId
        userId = this@UserActivation.userId
        this.isDefaultUser = setByDefault
      }.let {
        userRepository.update(listOf(EventParam("_id", EventValue.LongValue(currentUser.idKey))), it)
        resetBackendIdentifiers()
        currentUser
      }
    }
  }
}
