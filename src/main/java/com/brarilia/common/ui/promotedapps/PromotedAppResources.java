/*
 * A fixed catalogue of five promoted apps. Each entry ties a package name to the string resources
 * of its title and description and to its icon drawable. It holds resource ids only, so the
 * strings must be resolved against a Context, unlike PromotedAppItem, which holds resolved
 * strings.
 */
package com.brarilia.common.ui.promotedapps;

import com.brarilia.common.R;

/**
 * The maker's apps that the promoted-apps list offers.
 */
public enum PromotedAppResources {
    /**
     * Declaration order is the order in which values() returns the entries.
     */
    ANTIVIRUS("com.brarilia.antivirus", R.string.promo_av_title, R.string.promo_av_desc, R.drawable.promo_icon_av),
    OPTIMIZER("com.brarilia.optimizer", R.string.promo_optimizer_title, R.string.promo_optimizer_desc, R.drawable.promo_icon_optimizer),
    PASSWORD_MANAGER("com.brarilia.passwordmanager", R.string.promo_pwm_title, R.string.promo_pwm_desc, R.drawable.promo_icon_pwm),
    VPN("com.brarilia.vpn", R.string.promo_vpn_title, R.string.promo_vpn_desc, R.drawable.promo_icon_vpn),
    QR_SCANNER("com.brarilia.qrscanner", R.string.promo_qr_title, R.string.promo_qr_desc, R.drawable.promo_icon_qr);

    private final String mPackageName;
    private final int mTitleResId;
    private final int mDescResId;
    private final int mIconResId;

    PromotedAppResources(String packageName, int titleResId, int descResId, int iconResId) {
        mPackageName = packageName;
        mTitleResId = titleResId;
        mDescResId = descResId;
        mIconResId = iconResId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getDescResId() {
        return mDescResId;
    }

    public int getIconResId() {
        return mIconResId;
    }
}
