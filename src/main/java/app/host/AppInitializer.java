/*
 * Startup task for MApplication: doInBackground calls isMainProcess, discarding its result, then
 * onAppExit, and onPostExecute calls postAppEvent on the same app.
 */
package app.host;

import app.task.BackgroundTask;

import com.gardaro.moco.app.MApplication;

public class AppInitializer extends BackgroundTask<MApplication, MApplication> {

    /**
     * 启动时初始化业务逻辑
     *
     * @param app
     */
    @Override
    public MApplication doInBackground(MApplication app) {
        app.isMainProcess();
        app.onAppExit();
        return app;
    }

    @Override
    public void onPostExecute(MApplication result) {
        result.postAppEvent();
    }
}
