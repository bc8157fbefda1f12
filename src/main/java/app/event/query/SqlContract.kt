/*
 * Singleton implementing the platform BaseColumns interface; DatabaseHelper exposes it as
 * contract.
 */
package app.event.query

import android.provider.BaseColumns

object SqlContract : BaseColumns
