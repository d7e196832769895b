package ui

import colors.ColorModule
import dagger.Component
import theme.ColorPalette

/** The design system's component: the colour palette its views draw with. */
@Component(modules = [ColorModule::class])
interface UiComponent {
    fun colorPalette(): ColorPalette

    companion object {
        var instance: UiComponent? = null
            private set

        fun builder(): DaggerUiComponent.Builder = DaggerUiComponent.builder()

        fun init(component: UiComponent) {
            instance = component
        }
    }
}
