/*
 * Bundles filter settings with brightness/contrast, saturation, temperature and lighting
 * adjustments. Its data-class equality compares these five members by reference, because their
 * classes are not data classes.
 */
package app.edit.adjust

data class FilterAndFineTuneAdjustments(val filterAdjustments: FilterAdjustments,
                                        val brightnessContrast: BrightnessContrastAdjustments,
                                        val saturation: SaturationAdjustments,
                                        val temperature: TemperatureAdjustments,
                                        val lighting: LightingAdjustments) {
  /**
   * The three-argument form fills temperature with TemperatureAdjustments(0) and lighting with
   * LightingAdjustments(0, 0, 0), each keeping copyOriginal false.
   */
  constructor(filterAdjustments: FilterAdjustments, brightnessContrastAdjustments: BrightnessContrastAdjustments,
              saturationAdjustments: SaturationAdjustments)
      : this(filterAdjustments, brightnessContrastAdjustments, saturationAdjustments, TemperatureAdjustments(0), LightingAdjustments(0, 0, 0))
}
