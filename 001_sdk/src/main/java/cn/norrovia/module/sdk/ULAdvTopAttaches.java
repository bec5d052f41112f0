/*
 * Module entry for TopOn ads. onInitModule initializes ATSDK with the app id and key from config,
 * then runs onResume, which calls onSdkInit(true) on the matching ad objects. onResume can run
 * more than once and repeats that call each time, so ad objects must tolerate repeats.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.NorroVia;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.adv.AdvManager;
import cn.norrovia.base.adv.NativeAdvManager;
import cn.norrovia.base.adv.ULAdvObjectBase;
import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ULTool;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The TopOn ad module: it starts the ad SDK, then tells its ad objects (those whose module name is
 * this class's) that the SDK is ready. Ads that attach to the game's screen hear it once the game's
 * activity is up; on the launcher only the splash ads do.
 */
public class ULAdvTopAttaches extends ULModuleBase {
    /**
     * Shared counter for generated view ids. The first call returns 0x00ff0001 and each later call
     * one more, atomically across threads.
     */
    private static final AtomicInteger nextViewId = new AtomicInteger(0x00ff0000);
    private static NativeAdvManager nativeAdvManager = new NativeAdvManager();

    @Override
    public void onInitModule() {
        // A fresh manager replaces the one made at class load, and getNativeAdvManager returns
        // this one from now on.
        nativeAdvManager = new NativeAdvManager();
        ATSDK.init(NorroVia.getApplication(), ULTool.getConfigString("s_sdk_topon_app_id", ""),
                ULTool.getConfigString("s_sdk_topon_app_key", ""));
        onResume();
    }

    @Override
    public void onResume() {
        boolean onLauncher = NorroViaManager.getActivity() instanceof ULSplashActivity;
        for (ULAdvObjectBase adv : AdvManager.getAdvs()) {
            // On the splash activity only ads of type n pass; on any other activity every ad of
            // this module does.
            if (getClass().getSimpleName().equals(adv.getModuleName())
                    && (!onLauncher || AdvManager.AdvType.n.name().equals(adv.getAdvType()))) {
                adv.onSdkInit(true);
            }
        }
    }

    public static String getErrorMessage(AdError adError) {
        // A null error gives an empty string; otherwise code and description are joined by a
        // colon, e.g. code 2001 with desc "no fill" gives "2001:no fill".
        return adError == null ? "" : adError.getCode() + ":" + adError.getDesc();
    }

    public static NativeAdvManager getNativeAdvManager() {
        return nativeAdvManager;
    }

    public static int generateViewId() {
        return nextViewId.incrementAndGet();
    }
}
