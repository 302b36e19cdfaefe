/*
 * Stores and reads price details per SKU in sku_details. saveAll writes each SkuDetails2 with
 * replace-on-conflict, loadSku reads the row for one SKU or returns null, and loadAll reads every
 * row. Each row holds the sku, its price text and price_micros as a long.
 */
package com.ixlevia.photostudio.billing.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.r;
import androidx.room.t0_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import u0.k_2;

public final class SkuDetailsDaoImpl extends SkuDetailsCache {
  private final RoomDatabase __db;

  private final r<SkuDetails2> __insertionAdapterOfSkuDetails2;

  public SkuDetailsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSkuDetails2 = new r<SkuDetails2>(__db) {
      @Override
      public String d() {
        // Replace on conflict: saving sku "x" twice leaves only the second price and price_micros.
        return "INSERT OR REPLACE INTO `sku_details` (`sku`,`price`,`price_micros`) VALUES (?,?,?)";
      }

      @Override
      public void g(k_2 statement, SkuDetails2 entity) {
        if (entity.getSku() == null) {
          statement.G0(1);
        } else {
          statement.c0(1, entity.getSku());
        }
        // Like sku, price is NOT NULL in the schema, so both must be set for the row to be
        // written.
        if (entity.getPrice() == null) {
          statement.G0(2);
        } else {
          statement.c0(2, entity.getPrice());
        }
        // price_micros is bound as the entity's long value, with no conversion.
        statement.s0(3, entity.getPriceMicros());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void saveAll(final List<SkuDetails2> skuDetails) {
    // The whole list is written with i() in finally, so it runs even when a row fails.
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfSkuDetails2.h(skuDetails);
      __db.F();
    } finally {
      __db.i();
    }
  }

  @Override
  public SkuDetails2 loadSku(final String sku) {
    // sku is the primary key, so this query matches zero or one row.
    final String _sql = "SELECT * from sku_details WHERE sku = ?";
    final t0_2 _statement = t0_2.c(_sql, 1);
    int _argIndex = 1;
    if (sku == null) {
      _statement.G0(_argIndex);
    } else {
      _statement.c0(_argIndex, sku);
    }
    __db.d();
    final Cursor _cursor = t0.c_2.c(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSku = t0.b_2.e(_cursor, "sku");
      final int _cursorIndexOfPrice = t0.b_2.e(_cursor, "price");
      final int _cursorIndexOfPriceMicros = t0.b_2.e(_cursor, "price_micros");
      final SkuDetails2 _result;
      // With no row there are no cached details, and the method returns null; callers must handle
      // that case.
      if (_cursor.moveToFirst()) {
        final String _tmpSku;
        if (_cursor.isNull(_cursorIndexOfSku)) {
          _tmpSku = null;
        } else {
          _tmpSku = _cursor.getString(_cursorIndexOfSku);
        }
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        final long _tmpPriceMicros;
        // price_micros is read as a long, matching the long passed to the SkuDetails2 constructor.
        _tmpPriceMicros = _cursor.getLong(_cursorIndexOfPriceMicros);
        _result = new SkuDetails2(_tmpSku,_tmpPrice,_tmpPriceMicros);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SkuDetails2> loadAll() {
    // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT * from sku_details";
    final t0_2 _statement = t0_2.c(_sql, 0);
    __db.d();
    final Cursor _cursor = t0.c_2.c(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSku = t0.b_2.e(_cursor, "sku");
      final int _cursorIndexOfPrice = t0.b_2.e(_cursor, "price");
      final int _cursorIndexOfPriceMicros = t0.b_2.e(_cursor, "price_micros");
      // The list is presized to the row count; an empty table gives an empty list, not null.
      final List<SkuDetails2> _result = new ArrayList<SkuDetails2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SkuDetails2 _item;
        final String _tmpSku;
        if (_cursor.isNull(_cursorIndexOfSku)) {
          _tmpSku = null;
        } else {
          _tmpSku = _cursor.getString(_cursorIndexOfSku);
        }
        final String _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
        }
        final long _tmpPriceMicros;
        _tmpPriceMicros = _cursor.getLong(_cursorIndexOfPriceMicros);
        _item = new SkuDetails2(_tmpSku,_tmpPrice,_tmpPriceMicros);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and statement are freed in finally on every path, including when reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
