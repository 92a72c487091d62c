/*
 * A mod's part in keeping a config, run with Java's source launcher on the built classes: builds
 * one client spec, loads DIR/example.aon (written with comments and defaults when absent), applies
 * each path=value argument as a config screen applies typed text, saves, and prints every setting.
 */

import dev.calbevel.armalib.core.config.AonFileStorage;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.Setting;
import dev.calbevel.armalib.core.config.SettingsView;

import java.nio.file.Path;
import java.util.List;

/** Usage: {@code java -cp target/classes example/ConfigExample.java DIR [path=value ...]}. */
public final class ConfigExample {

    public static void main(String[] args) throws Exception {
        ConfigSpec.Builder builder = ConfigSpec.builder("example", Scope.CLIENT);
        builder.define("enabled", true, "Whether the example does anything at all.");
        builder.push("display", "How the example draws itself.");
        builder.defineInRange("fps", 60, 10, 240, "Frames a second, at most.");
        builder.defineInRange("scale", 1.0, 0.5, 3.0, "How large everything is drawn.");
        builder.pop();
        builder.defineText("greeting", "Hello", 20, "What the example says first.");
        ConfigSpec spec = builder.build();

        AonFileStorage storage = AonFileStorage.in(Path.of(args[0]), spec);
        ConfigSpec.LoadReport report = spec.load(storage, warning -> System.out.println("warning: " + warning));
        System.out.println(storage.location() + (report.created() ? " created" : " loaded"));

        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            String path = equals < 0 ? args[i] : args[i].substring(0, equals);
            Setting<?> setting = spec.find(List.of(path.split("\\.", -1)));
            if (setting == null) {
                System.out.println(path + ": unknown setting");
                continue;
            }
            String refusal = SettingsView.change(setting, equals < 0 ? "" : args[i].substring(equals + 1), 4);
            if (refusal != null) {
                SettingsView.Words words = SettingsView.words(refusal);
                System.out.println(path + ": refused, " + words.key() + " " + words.args());
            }
        }

        spec.save(storage);
        spec.settings().forEach(System.out::println);
    }
}
