// Stand-in for the VIS.X ad SDK's click URL matcher; the landing page reads its class loader only.
package matcher

class ClickUrlMatcher
