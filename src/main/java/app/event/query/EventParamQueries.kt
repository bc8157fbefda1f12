/*
 * Turns EventParam values into an AND-joined selection string with a matching list of string
 * arguments, and reads EventParam values back from the current row of a Cursor. appendSelection is
 * called once per parameter against the same StringBuilder and argument list. What is already in
 * the builder decides two things: whether an " and " separator is written, and whether a text
 * value gets LIKE. Numeric values go through appendSelectionArg, while readEventParams picks a
 * Cursor getter from each column's type.
 */
package app.event.query

import android.database.Cursor
import com.eltenix.analytics.internal.storage.EventParam
import app.event.query.EventValue.BooleanValue
import app.event.query.EventValue.DoubleValue
import app.event.query.EventValue.IntValue
import app.event.query.EventValue.LongOrNullValue
import app.event.query.EventValue.LongValue
import app.event.query.EventValue.StringOrNullValue
import app.event.query.EventValue.StringValue

class EventParamQueries {

    companion object EventParamMapper {
         /**
          * Appends at most one condition and one argument per call, so arguments stay in the same
          * order as their conditions. Value types with no branch below, such as LongOrNullValue,
          * append nothing.
          */
         fun appendSelection(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            removerPattern: ConditionOperator
        ) {
            when (val r = param.value) {
                is IntValue, is LongValue, is DoubleValue -> {
                    appendSelectionArg(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is BooleanValue -> {
                    // The separator is written only when a condition is already present, so the
                    // first call adds no leading " and ".
                    if(selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    selectionBuilder.append(param.name + removerPattern.symbol)
                    // Booleans are sent as "1" or "0", matching how readEventParams decodes them.
                    selectionArgsList.add(
                        if (r.value) "1" else "0"
                    )
                }
                is StringValue -> {
                    if(selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    // Only the first text condition in a builder gets LIKE. Once "LIKE" appears
                    // anywhere in the builder, later text params use the given operator. For
                    // example, name then title gives "name LIKE ? and title" followed by the
                    // operator symbol.
                    if (!selectionBuilder.contains("LIKE")) selectionBuilder.append("${param.name} LIKE ?")
                    else selectionBuilder.append(param.name + removerPattern.symbol)
                    selectionArgsList.add(r.value)
                }
                is StringOrNullValue -> {
                    if(selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    if (!selectionBuilder.contains("LIKE")) selectionBuilder.append("${param.name} LIKE ?")
                    else selectionBuilder.append(param.name + removerPattern.symbol)
                    selectionArgsList.add(r.value)
                }
                else -> {}
            }

        }

        /**
         * Shared by Int, Long and Double values: it writes the name and operator, then adds the
         * number's toString, e.g. DoubleValue(2.5) adds "2.5".
         */
        private fun appendSelectionArg(
            param: EventParam,
            builder: StringBuilder,
            list: MutableList<String?>,
            conditionOperator: ConditionOperator
        ) {
            if (builder.isNotEmpty()) builder.append(" and ")
            builder.append(param.name + conditionOperator.symbol)
            when (val r = param.value) {
                is IntValue -> list.add(r.value.toString())
                is LongValue -> list.add(r.value.toString())
                is DoubleValue -> list.add(r.value.toString())
                else -> {}
            }
        }

        /**
         * Creates a list of [EventParams][EventParam] from received columns
         */
         fun readEventParams(
            cursor: Cursor,
            columns: List<SelectParameter>
        ): List<EventParam> {
            // The result keeps the order of columns, and an empty column list gives an empty list.
            // Only the row the cursor points at is read, so the caller must position it first.
            val items = mutableListOf<EventParam>()
            columns.forEach { column ->
                val columnName = column.columnName
                items.add(
                    when (column.columnType) {
                        is IntType -> cursor.getColumnIndex(columnName).let {
                            EventParam(columnName,
                                IntValue(
                                    cursor.getInt(it)
                                )
                            )
                        }
                        is LongType -> cursor.getColumnIndex(columnName).let {
                            EventParam(columnName,
                                LongValue(
                                    cursor.getLong(it)
                                )
                            )
                        }
                        is NullableLongType -> cursor.getColumnIndex(columnName).let {
                            // isNull is checked before reading, so a NULL column becomes null
                            // instead of a number.
                            EventParam(columnName,
                                LongOrNullValue(
                                    if (cursor.isNull(it)) null else cursor.getLong(it)
                                )
                            )
                        }
                        is BoolType -> cursor.getColumnIndex(columnName).let {
                            // Only a stored 1 maps to true; 0, 2 or any other integer gives false.
                            EventParam(columnName,
                                BooleanValue(
                                    cursor.getInt(it) == 1
                                )
                            )
                        }
                        is TextType -> cursor.getColumnIndex(columnName).let { columnIndex ->
                            EventParam(columnName,
                                StringValue(
                                    cursor.getString(columnIndex)
                                )
                            )
                        }
                        is NullableTextType -> cursor.getColumnIndex(columnName).let {
                            EventParam(
                                columnName,
                                StringOrNullValue(
                                    if (cursor.isNull(it)) null else cursor.getString(it)
                                )
                            )
                        }
                    }
                )
            }
            return items
        }
    }
}
