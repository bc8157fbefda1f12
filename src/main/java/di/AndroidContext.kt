/*
 * Holds an Android Context in a single-field wrapper object.
 */
package di

import android.content.Context

class AndroidContext(val context: Context)
