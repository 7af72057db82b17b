package com.valriza.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.valriza.db.TeddDatabase

import kotlin.reflect.KClass

/**
 * Lets callers get the generated schema and constructor through TeddDatabase::class.
 */
public val KClass<TeddDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = TeddDatabaseImpl.Schema

public fun KClass<TeddDatabase>.newInstance(driver: SqlDriver): TeddDatabase =
    TeddDatabaseImpl(driver)
