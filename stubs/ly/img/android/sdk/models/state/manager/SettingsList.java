/*
 * Stand-in for the img.ly photo editor SDK's SettingsList (ly.img.android): the settings models and
 * the tool list of one editor session.
 */
package ly.img.android.sdk.models.state.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;

public class SettingsList {
    public static class Config {
        private List<ToolConfigInterface> tools = new ArrayList<>();

        public void setTools(List<? extends ToolConfigInterface> tools) {
            this.tools = new ArrayList<>(tools);
        }

        public List<ToolConfigInterface> getTools() {
            return tools;
        }
    }

    private final Map<Class<?>, Object> models = new HashMap<>();
    private final Config config = new Config();

    public <T> T getSettingsModel(Class<T> modelClass) {
        Object model = models.get(modelClass);
        if (model == null) {
            try {
                model = modelClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            models.put(modelClass, model);
        }
        return modelClass.cast(model);
    }

    public Config getConfig() {
        return config;
    }
}
