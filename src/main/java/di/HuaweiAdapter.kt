/*
 * Creates the wrapped library object eagerly, as soon as the adapter itself is constructed.
 */
package di

import android.content.Context
import com.eltenix.huawei.Huawei

class HuaweiAdapter(context: Context) {

    val huawei = Huawei(context)
}
