package app.billing;

import androidx.annotation.Nullable;

import com.ixlevia.photostudio.billing.base.BillingManager;

/**
 * A screen that hands its billing manager to the dialogs and lists it hosts.
 */
public interface BillingProvider {
    @Nullable
    BillingManager getBillingManager();
}
