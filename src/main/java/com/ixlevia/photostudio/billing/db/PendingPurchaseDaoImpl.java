/*
 * Maps SkuEntity objects to rows of pending_purchase. insert writes or overwrites one row per
 * entity, querySkus reads the rows whose sku is in a given list, and update deletes the row
 * matching each entity's sku. The entity's quantity is stored in the purchase_state column.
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

public final class PendingPurchaseDaoImpl implements BillingDao {
  private final RoomDatabase __db;

  private final r<SkuEntity> __insertionAdapterOfSkuEntity;

  private final androidx.room.q_2<SkuEntity> __deletionAdapterOfSkuEntity;

  public PendingPurchaseDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means an entity whose sku already has a row overwrites that row's
    // purchase_state instead of failing.
    this.__insertionAdapterOfSkuEntity = new r<SkuEntity>(__db) {
      @Override
      public String d() {
        return "INSERT OR REPLACE INTO `pending_purchase` (`sku`,`purchase_state`) VALUES (?,?)";
      }

      @Override
      public void g(k_2 statement, SkuEntity entity) {
        // sku is NOT NULL in the schema, so an entity must carry a sku for its row to be written.
        if (entity.getSku() == null) {
          statement.G0(1);
        } else {
          statement.c0(1, entity.getSku());
        }
        // purchase_state is filled from getQuantity; querySkus reads it back into the same
        // constructor slot.
        statement.s0(2, entity.getQuantity());
      }
    };
    this.__deletionAdapterOfSkuEntity = new androidx.room.q_2<SkuEntity>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `pending_purchase` WHERE `sku` = ?";
      }

      @Override
      public void g(k_2 statement, SkuEntity entity) {
        if (entity.getSku() == null) {
          statement.G0(1);
        } else {
          statement.c0(1, entity.getSku());
        }
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final List<SkuEntity> skues) {
    // i() sits in finally, so it runs whether or not the write or F() throws.
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfSkuEntity.h(skues);
      __db.F();
    } finally {
      __db.i();
    }
  }

  @Override
  public List<SkuEntity> querySkus(final List<String> skus) {
    // The statement gets one argument per entry of skus, bound in list order starting at 1.
    // Example: ["a", "b"] binds 1 = "a" and 2 = "b".
    final StringBuilder _stringBuilder = t0.f_2.b();
    _stringBuilder.append("SELECT * FROM pending_purchase WHERE sku in (");
    final int _inputSize = skus.size();
    t0.f_2.a(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final t0_2 _statement = t0_2.c(_sql, 0 + _inputSize);
    int _argIndex = 1;
    for (String _item : skus) {
      if (_item == null) {
        _statement.G0(_argIndex);
      } else {
        _statement.c0(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.d();
    final Cursor _cursor = t0.c_2.c(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSku = t0.b_2.e(_cursor, "sku");
      final int _cursorIndexOfQuantity = t0.b_2.e(_cursor, "purchase_state");
      // Rows come back in cursor order. A SKU with no row is simply absent, so the result can be
      // shorter than skus.
      final List<SkuEntity> _result = new ArrayList<SkuEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SkuEntity _item_1;
        final String _tmpSku;
        if (_cursor.isNull(_cursorIndexOfSku)) {
          _tmpSku = null;
        } else {
          _tmpSku = _cursor.getString(_cursorIndexOfSku);
        }
        final int _tmpQuantity;
        _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
        _item_1 = new SkuEntity(_tmpSku,_tmpQuantity);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Cursor and statement are freed in finally, even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final List<SkuEntity> skues) {
    __db.d();
    __db.e();
    try {
      // Runs the DELETE statement above for each entity's sku, so matching rows are removed;
      // purchase_state is not bound.
      __deletionAdapterOfSkuEntity.i(skues);
      __db.F();
    } finally {
      __db.i();
    }
  }
}
