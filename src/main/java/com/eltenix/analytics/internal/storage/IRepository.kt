/*
 * Model-level access to one table. Callers pass a model's columnTypes to getAll and cast each
 * result to that concrete model type.
 */
package com.eltenix.analytics.internal.storage

import app.event.query.ConditionOperator
import app.event.query.SelectParameter
import com.eltenix.analytics.internal.domain.DbModel

/**
 * One table's rows as models; see [Repository].
 */
interface IRepository {
    fun insert(dbModel: DbModel)

    fun getAll(selectParameter: List<SelectParameter>): List<DbModel>

    fun update(whereValues: List<EventParam>, dbModel: DbModel): Int?

    fun delete(dbModels: List<DbModel>, whereValues: List<EventParam>, removerPattern: ConditionOperator): Int

    fun deleteAll()
}
