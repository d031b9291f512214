/*
 * Stand-in for SQLDelight's Android driver (app.cash.sqldelight:android-driver, whose AAR Maven Central does not
 * serve here): a SqlDriver on Android's own SQLiteOpenHelper. It is Kotlin, not Java, because the runtime's
 * QueryResult.Value is a value class. It holds what the ad library's database uses: the (schema, context, name)
 * constructor, queries and statements with bound values, and transactions. Query listeners are not kept.
 */
package app.cash.sqldelight.driver.android

import android.content.Context
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * Runs SQLDelight's queries, statements and nested transactions straight on the SQLiteDatabase of
 * an SQLiteOpenHelper, built from only the schema, context and name. The identifier passed with
 * each call is ignored, so every call compiles its SQL anew, where SQLDelight's driver caches
 * prepared statements by identifier.
 */
class AndroidSqliteDriver(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    context: Context,
    name: String?
) : SqlDriver {
    private var database: SQLiteDatabase? = null
    private val transactions = ThreadLocal<Transacter.Transaction?>()
    private val helper = object : SQLiteOpenHelper(context, name, null, schema.version.toInt()) {
        override fun onCreate(db: SQLiteDatabase) {
            database = db
            schema.create(this@AndroidSqliteDriver)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            database = db
            schema.migrate(this@AndroidSqliteDriver, oldVersion.toLong(), newVersion.toLong())
        }
    }
    private val db: SQLiteDatabase
        get() = database ?: helper.writableDatabase.also { database = it }

    private class Statement(parameters: Int) : SqlPreparedStatement {
        val values = arrayOfNulls<Any>(parameters)
        override fun bindBytes(index: Int, bytes: ByteArray?) { values[index] = bytes }
        override fun bindLong(index: Int, long: Long?) { values[index] = long }
        override fun bindDouble(index: Int, double: Double?) { values[index] = double }
        override fun bindString(index: Int, string: String?) { values[index] = string }
        override fun bindBoolean(index: Int, boolean: Boolean?) { values[index] = boolean?.let { if (it) 1L else 0L } }

        fun bindTo(program: SQLiteProgram) = values.forEachIndexed { i, value ->
            when (value) {
                null -> program.bindNull(i + 1)
                is Long -> program.bindLong(i + 1, value)
                is Double -> program.bindDouble(i + 1, value)
                is ByteArray -> program.bindBlob(i + 1, value)
                else -> program.bindString(i + 1, value.toString())
            }
        }
    }

    private class Cursor(private val cursor: android.database.Cursor) : SqlCursor {
        override fun next() = QueryResult.Value(cursor.moveToNext())
        override fun getString(index: Int) = if (cursor.isNull(index)) null else cursor.getString(index)
        override fun getLong(index: Int) = if (cursor.isNull(index)) null else cursor.getLong(index)
        override fun getBytes(index: Int) = if (cursor.isNull(index)) null else cursor.getBlob(index)
        override fun getDouble(index: Int) = if (cursor.isNull(index)) null else cursor.getDouble(index)
        override fun getBoolean(index: Int) = getLong(index)?.let { it == 1L }
    }

    private inner class Transaction(
        override val enclosingTransaction: Transacter.Transaction?
    ) : Transacter.Transaction() {
        override fun endTransaction(successful: Boolean): QueryResult<Unit> {
            if (enclosingTransaction == null) {
                if (successful) db.setTransactionSuccessful()
                db.endTransaction()
            }
            transactions.set(enclosingTransaction)
            return QueryResult.Unit
        }
    }

    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?
    ): QueryResult<R> {
        val statement = Statement(parameters).apply { binders?.invoke(this) }
        return db.rawQueryWithFactory({ _, driver, table, query ->
            statement.bindTo(query)
            SQLiteCursor(driver, table, query)
        }, sql, null, "").use { mapper(Cursor(it)) }
    }

    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?
    ): QueryResult<Long> {
        val statement = Statement(parameters).apply { binders?.invoke(this) }
        return db.compileStatement(sql).use {
            statement.bindTo(it)
            QueryResult.Value(it.executeUpdateDelete().toLong())
        }
    }

    override fun newTransaction(): QueryResult<Transacter.Transaction> {
        val enclosing = transactions.get()
        if (enclosing == null) db.beginTransactionNonExclusive()
        return QueryResult.Value(Transaction(enclosing).also { transactions.set(it) })
    }

    override fun currentTransaction(): Transacter.Transaction? = transactions.get()

    /**
     * Registered listeners are dropped, so no Query.Listener is told of changes and observed
     * queries do not re-run after writes, as they do with SQLDelight's driver.
     */
    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {}

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {}

    override fun notifyListeners(vararg queryKeys: String) {}

    override fun close() = helper.close()
}
