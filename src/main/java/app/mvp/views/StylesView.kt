package app.mvp.views

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.ixlevia.photostudio.data.PSPackage

/** A grid of styles that a presenter fills (StylesGridFragment). */
interface StylesView : MvpView {
    fun setStylesData(packages: List<PSPackage>)
}
