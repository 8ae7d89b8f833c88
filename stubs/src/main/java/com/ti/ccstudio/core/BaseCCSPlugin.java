// Stand-in for the IDE's base plug-in class: it runs the subclass's singleton hooks while the bundle runs.
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public abstract class BaseCCSPlugin extends Plugin {

    protected abstract void singletonInit();

    protected abstract void singletonDispose();

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        singletonDispose();
        super.stop(context);
    }
}
