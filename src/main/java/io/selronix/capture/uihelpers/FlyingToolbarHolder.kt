/*
 * Contract for screens whose toolbar rises in elevation as their content scrolls.
 */
package io.selronix.capture.uihelpers

interface FlyingToolbarHolder {
    var toolbarScrollHelper : ToolbarScrollHelper?
    val scrollChangeListener : ScrollViewObserver
}
