/*
 * A single shared instance holds the gate-opening Controller. It is null until setController runs
 * and each later call replaces it, so anyone calling getController must be ready for null.
 */
package l8;

import java.util.HashMap;

/**
 * 对讲管理：开门控制器由加载本模块的宿主应用传入
 */
public class IntercomManager {

    public static final IntercomManager instance = new IntercomManager();

    public interface Controller {
        /**
         * 开门，参数 holderId、deviceId
         */
        void call(HashMap<String, Object> arg);
    }

    private Controller controller;

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }
}
