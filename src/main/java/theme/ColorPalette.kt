package theme

import javax.inject.Inject

/** The app's colour theme, kept by AppCache and handed to the design-system views. */
class ColorPalette @Inject constructor()
