/*
 * Application entry point that logs the device model at startup. Only when ByteUtils.isSM40() is
 * true, it starts two SDK singletons through reflection, so the code needs no compile-time
 * reference to those classes. The database manager is initialised with the application context
 * first, then the service manager.
 */
package smit.app.lib;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

import app.frame.parser.ByteUtils;

import app.text.StringConcat;

public class SmitApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ByteUtils.logVerbose("SmitApplication", StringConcat.newBuilder("Model: ").append(Build.MODEL).toString());
        //初始化SDK服务
        if (ByteUtils.isSM40()) {
            Class<?> cDataBaseManager;
            try {
                //初始化数据管理类
                cDataBaseManager = Class.forName("com.basewin.database.DataBaseManager");
                Method getInstance = cDataBaseManager.getMethod("getInstance");
                Object dataBaseManager = getInstance.invoke(null);
                Method init = dataBaseManager.getClass().getMethod("init", Context.class);
                init.invoke(dataBaseManager, getApplicationContext());

                //初始化ServiceManager
                Class<?> serviceCls = Class.forName("com.basewin.services.ServiceManager");
                Method getService = serviceCls.getMethod("getInstence");
                Object oService = getService.invoke(null);
                Method init2 = oService.getClass().getMethod("init", Context.class);
                init2.invoke(oService, getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
