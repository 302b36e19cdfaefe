package com.ixlevia.photostudio.db.gradient

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import gradient2.GradientDao
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class GradientDatabase_Impl : GradientDatabase() {
  private val _gradientDao: Lazy<GradientDao> = lazy {
    GradientDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "51eb45f655c9736df727e93a85027c63", "97b30f73c5c8d0034d0ac75c489eb58e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `gradient` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `angle` INTEGER NOT NULL, `colors` TEXT NOT NULL, `widthDivider` INTEGER NOT NULL, `heightDivider` INTEGER NOT NULL, `tileMode` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '51eb45f655c9736df727e93a85027c63')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `gradient`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val columnsGradient: MutableMap<String, TableInfo.Column> = mutableMapOf()
        columnsGradient.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGradient.put("angle", TableInfo.Column("angle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGradient.put("colors", TableInfo.Column("colors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGradient.put("widthDivider", TableInfo.Column("widthDivider", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGradient.put("heightDivider", TableInfo.Column("heightDivider", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        columnsGradient.put("tileMode", TableInfo.Column("tileMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val foreignKeysGradient: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val indicesGradient: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGradient: TableInfo = TableInfo("gradient", columnsGradient, foreignKeysGradient, indicesGradient)
        val _existingGradient: TableInfo = read(connection, "gradient")
        if (!_infoGradient.equals(_existingGradient)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |gradient(com.ixlevia.photostudio.db.gradient.GradientEntity).
              | Expected:
              |""".trimMargin() + _infoGradient + """
              |
              | Found:
              |""".trimMargin() + _existingGradient)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "gradient")
  }

  public override fun clearAllTables() {
    super.performClear(false, "gradient")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GradientDao::class, GradientDaoImpl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun gradientDao(): GradientDao = _gradientDao.value
}
