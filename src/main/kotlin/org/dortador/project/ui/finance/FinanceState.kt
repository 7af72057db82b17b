package org.dortador.project.ui.finance

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.valriza.db.Finance_transaction

import org.dortador.project.ui.TeddTokens

/**
 * Reactive privacy mode. When true, monetary amounts are masked instead of
 * showing the real number.
 *
 * Defaults to false so accidental reads outside a provider never silently
 * hide data.
 */
val LocalHideBalance = compositionLocalOf { false }

/**
 * Composable [money] wrapper that respects [LocalHideBalance], so the privacy
 * mode automatically propagates and triggers re-render.
 */
@Composable fun money(n: Long?, currency: String = "XOF", compact: Boolean = false): String {
  val hide = LocalHideBalance.current
  return fmtMoneyMasked(n, currency, hide, compact)
}

/**
 * Default size 110 × 38. 14 days of net daily movement.
 */
@Composable
fun AccountSparkline(
  accountTxns: List<Finance_transaction>,
  currentAccountId: String?,
  width: Dp = 110.dp,
  height: Dp = 38.dp,
) {
  val series = compute14DayNet(accountTxns, currentAccountId)
  // Colour follows the newest day's net, not a running total; no data counts as 0 and uses
  // success.
  val lastVal = series.lastOrNull()?.second ?: 0L
  val color = if (lastVal >= 0) TeddTokens.success else TeddTokens.danger
  val track = TeddTokens.line
  Canvas(modifier = Modifier.size(width, height), onDraw = {
    if (series.isEmpty()) return@Canvas
    val w = size.width
    val h = size.height
    val vals = series.map { it.second }
    val min = vals.min().coerceAtMost(0L).toFloat()
    val max = vals.max().coerceAtLeast(0L).toFloat()
    val span = (max - min).coerceAtLeast(1f)
    val xStep = w / (series.size - 1).coerceAtLeast(1)
    fun yFor(v: Long): Float = h - ((v - min) / span) * h

    // zero centerline
    val zeroY = yFor(0)
    drawLine(
      color = track,
      start = Offset(0f, zeroY),
      end = Offset(w, zeroY),
      strokeWidth = 0.5.dp.toPx(),
    )
    // line
    for (i in 0 until series.size - 1) {
      val x1 = i * xStep
      val y1 = yFor(series[i].second)
      val x2 = (i + 1) * xStep
      val y2 = yFor(series[i + 1].second)
      drawLine(
        color = color,
        start = Offset(x1, y1),
        end = Offset(x2, y2),
        strokeWidth = 1.6.dp.toPx(),
        cap = StrokeCap.Round,
      )
    }
    // last-point dot
    val lastX = (series.size - 1) * xStep
    val lastY = yFor(series.last().second)
    drawCircle(color = color, radius = 2.dp.toPx(), center = Offset(lastX, lastY))
  })
}

/**
 * 14-bucket net movement per day, anchored to TODAY_ISO. For each day we
 * sum, over non-deleted transactions on that date, the row's own signed
 * amount when it belongs to `accountId`, plus the amount of transfers
 * into `accountId`. Result is in days order (oldest → newest).
 */
private fun compute14DayNet(
  txns: List<Finance_transaction>,
  accountId: String?,
): List<Pair<String, Long>> {
  val today = TODAY_ISO
  // Index 0 is thirteen days before today and index 13 is today.
  val days = (0..13).map { d -> isoMinusDays(today, 13 - d) }
  return days.map { day ->
    var net = 0L
    txns.asSequence().filter { it.date == day && it.is_deleted == 0L }.forEach { t ->
      net += when {
        // With no account every bucket stays 0, drawing a flat line.
        accountId == null -> 0L
        t.account_id == accountId -> txSignedAmount(t)
        // The account_id branch is checked first, so a row matching both sides counts once.
        t.to_account_id == accountId && t.type == "transfer" -> t.amount
        else -> 0L
      }
    }
    day to net
  }
}

/**
 * Subtracts `n` days from an ISO YYYY-MM-DD date. Returns the input
 * unchanged if the date can't be parsed.
 */
fun isoMinusDays(iso: String, n: Int): String {
  // An unparseable today comes back unchanged, so all fourteen buckets share one date.
  val ref = isoToDayNumber(iso) ?: return iso
  val target = ref - n
  return dayNumberToIso(target)
}

/**
 * Converts a day number (days since 1970-01-01) back to an ISO YYYY-MM-DD date.
 */
fun dayNumberToIso(days: Long): String {
  // Shifts the epoch to 0000-03-01 so the leap day ends each year; day 0 gives z=719468, era 4,
  // doe 135080, yoe 369, doy 306, mp 10, hence 1970-01-01.
  val z = days + 719468L
  // Subtracting 146096 first makes the division round down for negative z.
  val era = (if (z >= 0L) z else z - 146096L) / 146097L
  val doe = z - era * 146097L
  val yoe = (doe - doe / 1460L + doe / 36524L - doe / 146096L) / 365L
  val y = yoe + era * 400L
  val doy = doe - (365L * yoe + yoe / 4L - yoe / 100L)
  // Months are counted from March, 0..11, in 153-day five-month runs.
  val mp = (5L * doy + 2L) / 153L
  val d = doy - (153L * mp + 2L) / 5L + 1L
  val m = if (mp < 10L) mp + 3L else mp - 9L
  // January and February belong to the March-based year that began the year before.
  val yr = if (m <= 2L) y + 1L else y
  return "${yr.toString().padStart(4, '0')}-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
}
