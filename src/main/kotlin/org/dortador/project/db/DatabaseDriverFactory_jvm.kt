package org.dortador.project.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.valriza.db.TeddDatabase
import java.io.File

/**
 * Dossier des données du programme (base, noyau) : `~/.tedd` par défaut. La propriété système
 * `tedd.home` ou la variable d'environnement `TEDD_HOME` le remplacent, ce qui permet de lancer
 * deux copies du programme sur des données séparées.
 */
fun teddHomeDir(): File =
    (System.getProperty("tedd.home")?.takeIf { it.isNotBlank() }
        ?: System.getenv("TEDD_HOME")?.takeIf { it.isNotBlank() })
        ?.let(::File)
        ?: File(System.getProperty("user.home"), ".tedd")

/**
 * Ouvre la base SQLite du poste. [path] vaut par défaut `tedd.db` dans [teddHomeDir] ;
 * [IN_MEMORY] donne une base en mémoire. Une base vide reçoit le schéma complet
 * ([TeddDatabase.Schema]) ; une base existante est mise à niveau par [createTeddDatabase].
 */
class DatabaseDriverFactory(private val path: String = File(teddHomeDir(), "tedd.db").path) {
    fun createDriver(): SqlDriver {
        val url = if (path == IN_MEMORY) JdbcSqliteDriver.IN_MEMORY else {
            File(path).absoluteFile.parentFile?.mkdirs()
            "jdbc:sqlite:$path"
        }
        val driver = JdbcSqliteDriver(url)
        if (!hasTables(driver)) {
            // One transaction for the whole schema: a first open that fails leaves an empty file.
            object : TransacterImpl(driver) {}.transaction {
                TeddDatabase.Schema.create(driver)
                driver.execute(null, "PRAGMA user_version = ${TeddDatabase.Schema.version}", 0)
            }
        }
        return driver
    }

    private fun hasTables(driver: SqlDriver): Boolean =
        driver.executeQuery(null, "SELECT count(*) FROM sqlite_master WHERE type = 'table'", { c ->
            QueryResult.Value(c.next().value && (c.getLong(0) ?: 0L) > 0L)
        }, 0).value

    companion object {
        const val IN_MEMORY = ":memory:"
    }
}
