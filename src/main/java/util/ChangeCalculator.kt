/*
 * Computes cash sums with integer ceiling division; for example, 730 with notes 100, 500 and 1000
 * gives 800 and 1000, and zero or negative notes are skipped.
 */
package util

object ChangeCalculator {
    /**
     * The sums a customer may pay [amount] with: for each banknote, the amount rounded up to a whole
     * number of that banknote, above the amount itself; ascending and without repeats.
     */
    fun getChangeOptions(amount: Int, banknotes: List<Int>): List<Int> =
        banknotes.filter { it > 0 }
            .map { (amount + it - 1) / it * it }
            .filter { it > amount }
            .distinct()
            .sorted()
}
