/*
 * Starts the app through Tinker's loader, which hands application work to `SampleApplicationLike`.
 */
package com.dordavex.gamebox;

import com.tencent.tinker.loader.app.TinkerApplication;

public class SampleApplication extends TinkerApplication {
    public SampleApplication() {
        super(7, "com.dordavex.gamebox.SampleApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
