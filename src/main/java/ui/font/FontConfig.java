/*
 * Interface whose defaultSettings constant captures RallyEventFilter.instance when the interface
 * is initialized.
 */
package ui.font;

public interface FontConfig {

    RallyEventFilter defaultSettings = RallyEventFilter.instance;


}
