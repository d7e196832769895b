/*
 * Declares a Dagger component over ColorModule. The companion exposes its builder and an init hook
 * that accepts the built component.
 */
package ui

import colors.ColorModule
import dagger.Component

/** The design system's component, built by the application with its palette; its views read none of it, so none is kept. */
@Component(modules = [ColorModule::class])
interface UiComponent {
    companion object {
        fun builder(): DaggerUiComponent.Builder = DaggerUiComponent.builder()

        /**
         * The body is empty, so the component passed in is dropped.
         */
        fun init(component: UiComponent) {}
    }
}
