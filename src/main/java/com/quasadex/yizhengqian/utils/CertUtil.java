/*
 * Wraps the shared ProviderManager so callers get it with providers loaded from local
 * configuration on first use.
 */
package com.quasadex.yizhengqian.utils;

import android.content.Context;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.CryptoConfigException;

public class CertUtil {

    /**
     * 证书设备管理器：首次使用时从 assets 的 crypto.xml 添加设备提供者，并设置配置中的授权（LICENSE），
     * 授权被拒只记录，与插件 Judge 相同。
     */
    public static ProviderManager getProviderManager(Context context) throws Exception {
        ProviderManager manager = ProviderManager.Factory.getInstance(context);
        // An empty provider list marks first use; later calls skip loading, so the license is set
        // only once even if the LICENSE preference changes afterwards.
        if (manager.getProviders().isEmpty()) {
            manager.addProvidersFromLocal(context, "crypto.xml");
            try {
                manager.setLicense(PreferenceUtils.getString("LICENSE", ""));
            } catch (CryptoConfigException e) {
                e.printStackTrace();
            }
        }
        return manager;
    }
}
