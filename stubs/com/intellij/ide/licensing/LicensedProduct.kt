// Stand-in for the licensing service: a small table of made-up licensed products, found by platform prefix.
package com.intellij.ide.licensing

class LicensedProduct(val productCode: String, val platformPrefix: String) {
  companion object {
    private val products = listOf(
      LicensedProduct("XA", "Alpha"),
      LicensedProduct("XB", "Beta"),
      LicensedProduct("XC", "BetaCE"),
    )

    @JvmStatic
    fun findByPlatformPrefix(platformPrefix: String): LicensedProduct? = products.find { it.platformPrefix == platformPrefix }
  }
}
