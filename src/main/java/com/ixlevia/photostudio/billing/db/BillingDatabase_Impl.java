/*
 * Room database with two tables, pending_purchase and sku_details, each keyed by a TEXT sku. One
 * DAO of each kind is created lazily and shared, using double-checked locking on volatile fields.
 * h builds a callback whose methods create, drop and check the tables, and passes it, along with
 * two hash strings, into the helper built from the supplied config. The check compares each
 * expected table description with the one read from the database and stops at the first mismatch.
 */
package com.ixlevia.photostudio.billing.db;

import androidx.room.o_2;
import androidx.room.s0_2;
import androidx.room.w_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import u0.g_2;
import u0.h_2;

public final class BillingDatabase_Impl extends BillingDatabase {
    /**
     * Volatile, so a thread that reads a non-null value outside the lock sees a fully built DAO.
     */
    private volatile BillingDao pendingPurchaseDao;

    private volatile SkuDetailsCache skuDetailsDao;

    @Override
    public BillingDao getBillingDao() {
        // Fast path without the lock. The null check is repeated inside synchronized, so two
        // threads calling for the first time cannot build two DAOs.
        if (pendingPurchaseDao != null) {
            return pendingPurchaseDao;
        } else {
            synchronized(this) {
                if(pendingPurchaseDao == null) {
                    pendingPurchaseDao = new PendingPurchaseDaoImpl(this);
                }
                return pendingPurchaseDao;
            }
        }
    }

    @Override
    public SkuDetailsCache getSkuDetailsDao() {
        // Same double-checked pattern as getBillingDao, guarding the second DAO field.
        if (skuDetailsDao != null) {
            return skuDetailsDao;
        } else {
            synchronized(this) {
                if(skuDetailsDao == null) {
                    skuDetailsDao = new SkuDetailsDaoImpl(this);
                }
                return skuDetailsDao;
            }
        }
    }

    @Override
    protected w_2 g() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow tables or views are mapped; only the two table names are listed.
        return new w_2(this, _shadowTablesMap, _viewTables, "pending_purchase","sku_details");
    }

    @Override
    protected h_2 h(o_2 config) {
        final s0_2 _openCallback = new s0_2(config, new s0_2.a_2(2) {
            @Override
            public void a(g_2 db) {
                // These column lists must match the expected descriptions built in g below and the
                // SQL in both DAOs, or the check in g reports a mismatch.
                db.n("CREATE TABLE IF NOT EXISTS `pending_purchase` (`sku` TEXT NOT NULL, `purchase_state` INTEGER NOT NULL, PRIMARY KEY(`sku`))");
                db.n("CREATE TABLE IF NOT EXISTS `sku_details` (`sku` TEXT NOT NULL, `price` TEXT NOT NULL, `price_micros` INTEGER NOT NULL, PRIMARY KEY(`sku`))");
                db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash literal written here is the same string passed as the first hash
                // argument after the callback; the two must stay equal.
                db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9ed0d0a6049bae9cbe66103f88fe4210')");
            }

            @Override
            public void b(g_2 db) {
                // Both tables are dropped before any element of h receives the database.
                db.n("DROP TABLE IF EXISTS `pending_purchase`");
                db.n("DROP TABLE IF EXISTS `sku_details`");
                if (BillingDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = BillingDatabase_Impl.this.h.size(); _i < _size; _i++) {
                        BillingDatabase_Impl.this.h.get(_i).b(db);
                    }
                }
            }

            @Override
            protected void c(g_2 db) {
                if (BillingDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = BillingDatabase_Impl.this.h.size(); _i < _size; _i++) {
                        BillingDatabase_Impl.this.h.get(_i).a(db);
                    }
                }
            }

            @Override
            public void d(g_2 db) {
                // The database is stored in field a and passed to x before any element of h is
                // called.
                BillingDatabase_Impl.this.a = db;
                BillingDatabase_Impl.this.x(db);
                if (BillingDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = BillingDatabase_Impl.this.h.size(); _i < _size; _i++) {
                        BillingDatabase_Impl.this.h.get(_i).c(db);
                    }
                }
            }

            @Override
            public void e(g_2 db) {
            }

            @Override
            public void f(g_2 db) {
                t0.c_2.b(db);
            }

            @Override
            protected s0_2.b_2 g(g_2 db) {
                // Expected description of pending_purchase, built from the same names and types
                // used in CREATE TABLE above. A mismatch returns false with a message showing the
                // expected and found descriptions, and sku_details is then not checked.
                final HashMap<String, t0.g_2.a_2> _columnsPendingPurchase = new HashMap<String, t0.g_2.a_2>(2);
                _columnsPendingPurchase.put("sku", new t0.g_2.a_2("sku", "TEXT", true, 1, null, 1));
                _columnsPendingPurchase.put("purchase_state", new t0.g_2.a_2("purchase_state", "INTEGER", true, 0, null, 1));
                final HashSet<t0.g_2.b_2> _foreignKeysPendingPurchase = new HashSet<t0.g_2.b_2>(0);
                final HashSet<t0.g_2.d_2> _indicesPendingPurchase = new HashSet<t0.g_2.d_2>(0);
                final t0.g_2 _infoPendingPurchase = new t0.g_2("pending_purchase", _columnsPendingPurchase, _foreignKeysPendingPurchase, _indicesPendingPurchase);
                final t0.g_2 _existingPendingPurchase = t0.g_2.a(db, "pending_purchase");
                if (!_infoPendingPurchase.equals(_existingPendingPurchase)) {
                    return new s0_2.b_2(false, "pending_purchase(com.ixlevia.photostudio.billing.db.PendingPurchaseEntity).\n"
                            + " Expected:\n" + _infoPendingPurchase + "\n"
                            + " Found:\n" + _existingPendingPurchase);
                }
                // Same check for sku_details; reaching the final return means both tables matched.
                final HashMap<String, t0.g_2.a_2> _columnsSkuDetails = new HashMap<String, t0.g_2.a_2>(3);
                _columnsSkuDetails.put("sku", new t0.g_2.a_2("sku", "TEXT", true, 1, null, 1));
                _columnsSkuDetails.put("price", new t0.g_2.a_2("price", "TEXT", true, 0, null, 1));
                _columnsSkuDetails.put("price_micros", new t0.g_2.a_2("price_micros", "INTEGER", true, 0, null, 1));
                final HashSet<t0.g_2.b_2> _foreignKeysSkuDetails = new HashSet<t0.g_2.b_2>(0);
                final HashSet<t0.g_2.d_2> _indicesSkuDetails = new HashSet<t0.g_2.d_2>(0);
                final t0.g_2 _infoSkuDetails = new t0.g_2("sku_details", _columnsSkuDetails, _foreignKeysSkuDetails, _indicesSkuDetails);
                final t0.g_2 _existingSkuDetails = t0.g_2.a(db, "sku_details");
                if (!_infoSkuDetails.equals(_existingSkuDetails)) {
                    return new s0_2.b_2(false, "sku_details(com.ixlevia.photostudio.billing.db.SkuDetailsEntity).\n"
                            + " Expected:\n" + _infoSkuDetails + "\n"
                            + " Found:\n" + _existingSkuDetails);
                }
                return new s0_2.b_2(true, null);
            }
        }, "9ed0d0a6049bae9cbe66103f88fe4210", "390bef0f63f622093f5ffcce28a7e358");
        // Combines fields of config with the callback; the helper is then created from config
        // using this configuration and returned.
        final h_2.b_2 _sqliteConfig = h_2.b_2.a
                (config.b).c(config.c).b(_openCallback).a();
        final h_2 _helper = config.a.a(_sqliteConfig);
        return _helper;
    }

    /**
     * Returns an empty list; the map argument is never read.
     */
    @Override
    public List<s0.b_2> j(
            Map<Class<? extends s0.a_2>, s0.a_2> autoMigrationSpecsMap) {return Arrays.asList();
    }

    @Override
    public Set<Class<? extends s0.a_2>> p() {
        final HashSet<Class<? extends s0.a_2>> set = new HashSet<Class<? extends s0.a_2>>();
        return set;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> q() {
        // Both DAOs report empty converter lists, so each entry maps to an empty list.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(BillingDao.class, PendingPurchaseDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SkuDetailsCache.class, SkuDetailsDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
