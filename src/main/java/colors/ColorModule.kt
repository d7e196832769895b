/*
 * A Dagger module that provides the ColorPalette given to its constructor.
 */
package colors

import dagger.Module
import dagger.Provides
import theme.ColorPalette

@Module
class ColorModule(private val palette: ColorPalette) {
    @Provides
    fun palette(): ColorPalette = palette
}
