/* Stand-in for the version-check library (not served): starts a download-only mission. */
package com.allenliu.versionchecklib.v2;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;

public class AllenVersionChecker {
    private static final AllenVersionChecker INSTANCE = new AllenVersionChecker();
    /**
     * Only this stub keeps the last builder; each downloadOnly call replaces it.
     */
    public static DownloadBuilder lastMission;

    public static AllenVersionChecker getInstance() {
        return INSTANCE;
    }

    public DownloadBuilder downloadOnly(UIData uiData) {
        lastMission = new DownloadBuilder(uiData);
        return lastMission;
    }
}
