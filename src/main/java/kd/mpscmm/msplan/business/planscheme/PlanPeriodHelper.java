/*
 * Builds the list of plan display periods for a configured outlook period, and counts the periods
 * between two dates. Periods can be years, quarters, months, ISO weeks, plan weeks split at month
 * boundaries, or days. The public builder loads the configuration rows and turns each row into a
 * batch of periods through the private builder. Consecutive by-period rows are chained so each
 * starts the day after the previous one ended, and the combined list is then checked for gaps and
 * overlaps. Period boundaries come from findDatePeriod, which nextPeriod, prevPeriod, offsetPeriod
 * and rollPeriod use to step between periods. calcPeriodCount and its helpers work directly on
 * calendar fields instead; only the day count is shared, for the ISO week calculation.
 */
package kd.mpscmm.msplan.business.planscheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.enums.PlanPeriodEnum;
import kd.mpscmm.common.enums.PlanPeriodRollTypeEnum;
import kd.mpscmm.common.enums.PlanPeriodShowTypeEnum;
import kd.mpscmm.common.planscheme.model.PlanPeriod;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * 计划展示期间辅助类。
 */
public class PlanPeriodHelper {

    private static final Log logger = LogFactory.getLog(PlanPeriodHelper.class);

    /**
     * 按周期类型计算两个时间之间的周期数量。
     * 如按年计算2020-01-01~2022-01-01的周期个数，计算结果为3。
     *
     * @param periodType 周期类型
     * @param startDate  起始日期
     * @param endDate    结束日期
     * @return 相差周期数量
     */
    public static int calcPeriodCount(String periodType, Date startDate, Date endDate) {
        // Any type not matched below, including null, falls through to the day count.
        if (PlanPeriodEnum.YEAR.getValue().equals(periodType)) {
            return calcPeriodCountByYear(startDate, endDate);
        } else if (PlanPeriodEnum.QUARTER.getValue().equals(periodType)) {
            return calcPeriodCountByQuarter(startDate, endDate);
        } else if (PlanPeriodEnum.MONTH.getValue().equals(periodType)) {
            return calcPeriodCountByMonth(startDate, endDate);
        } else if (PlanPeriodEnum.WEEK.getValue().equals(periodType)) {
            return calcPeriodCountByWeek(startDate, endDate);
        } else if (PlanPeriodEnum.PLAN_WEEK.getValue().equals(periodType)) {
            return calcPeriodCountByPlanWeek(startDate, endDate);
        }
        return calcPeriodCountByDay(startDate, endDate);
    }

    /**
     * 按年计算相隔年数。
     */
    private static int calcPeriodCountByYear(Date startDate, Date endDate) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        // Only the year fields are compared, so the count is inclusive regardless of month:
        // 2020-12-31 to 2021-01-01 gives 2. An end before the start gives zero or a negative
        // number.
        return endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR) + 1;
    }

    /**
     * 按季度计算相隔季度数。
     */
    private static int calcPeriodCountByQuarter(Date startDate, Date endDate) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        // The quarter index is month/3 (0 to 3). For example, 2020-02 to 2021-05 gives 1*4 + (1-0)
        // + 1 = 6, which is 2020Q1 through 2021Q2 inclusive.
        return (endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)) * 4
            + (endCalendar.get(Calendar.MONTH) / 3 - startCalendar.get(Calendar.MONTH) / 3)
            + 1;
    }

    /**
     * 按月计算相隔月数。
     */
    private static int calcPeriodCountByMonth(Date startDate, Date endDate) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        // For example, 2020-11 to 2021-02 gives 12 + (1-10) + 1 = 4 (Nov, Dec, Jan, Feb); the day
        // of the month plays no part.
        return (endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)) * 12
            + (endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH))
            + 1;
    }

    /**
     * 按天计算相隔天数。
     */
    private static int calcPeriodCountByDay(Date startDate, Date endDate) {
        DateTime start = new DateTime(startDate);
        DateTime end = new DateTime(endDate);
        // Joda counts whole days between the two instants, and the +1 makes the count inclusive:
        // 2024-03-01 to 2024-03-03 at the same time of day gives 2+1 = 3.
        return Days.daysBetween(start, end).getDays() + 1;
    }

    /**
     * 按周计算相隔周数。
     */
    private static int calcPeriodCountByWeek(Date startDate, Date endDate) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        // Pushing the end six days later turns the inclusive day count n into n+6, so dividing by
        // 7 yields n/7 rounded up. Weeks are counted from the start date itself, not aligned to
        // Mondays. For example, 2024-01-01 to 2024-01-14 becomes a count of 20 days, and 20/7 = 2.
        endCalendar.add(Calendar.DATE, 6);
        return calcPeriodCountByDay(startCalendar.getTime(), endCalendar.getTime()) / 7;
    }

    /**
     * 按计划周计算相隔周数。
     */
    private static int calcPeriodCountByPlanWeek(Date startDate, Date endDate) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        Calendar dynCurWeekStartCalendar = (Calendar) startCalendar.clone();
        // Moves a copy of the start back to the Monday of its week. Sunday (1) goes back six days
        // and other days go back DAY_OF_WEEK-2 days, so Monday (2) stays put; the copy keeps the
        // start's time of day.
        if (dynCurWeekStartCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            dynCurWeekStartCalendar.add(Calendar.DAY_OF_MONTH, -6);
        } else {
            dynCurWeekStartCalendar.add(Calendar.DAY_OF_MONTH, -(dynCurWeekStartCalendar.get(Calendar.DAY_OF_WEEK) - 2));
        }
        Calendar dynCurWeekEndCalendar = (Calendar) dynCurWeekStartCalendar.clone();
        dynCurWeekEndCalendar.add(Calendar.DAY_OF_MONTH, 6);
        int periodCount = 0;
        // Walks Monday-to-Sunday windows until one begins after the end. A window inside one month
        // is one plan week. A window spanning two months is two plan weeks, of which only the
        // halves touched by the range are counted.
        while (!dynCurWeekStartCalendar.after(endCalendar)) {
            if (dynCurWeekStartCalendar.get(Calendar.MONTH) == dynCurWeekEndCalendar.get(Calendar.MONTH)) {
                periodCount = periodCount + 1;
            } else {
                // The range starts inside this split window and already in the later month, so the
                // earlier half lies before the range and only one counts.
                if (!startCalendar.before(dynCurWeekStartCalendar) && !startCalendar.after(dynCurWeekEndCalendar)
                    && startCalendar.get(Calendar.MONTH) == dynCurWeekEndCalendar.get(Calendar.MONTH)) {
                    periodCount = periodCount + 1;
                } else if (!endCalendar.before(dynCurWeekStartCalendar) && !endCalendar.after(dynCurWeekEndCalendar)
                    && endCalendar.get(Calendar.MONTH) == dynCurWeekStartCalendar.get(Calendar.MONTH)) {
                    // The range ends inside this split window while still in the earlier month, so
                    // the later half lies beyond it.
                    periodCount = periodCount + 1;
                } else {
                    // Otherwise both halves count. For example, 2024-01-31 (Wed) to 2024-02-09:
                    // window Jan 29–Feb 4 spans two months and neither condition holds, giving 2;
                    // window Feb 5–11 gives 1; total 3.
                    periodCount = periodCount + 2;
                }
            }
            dynCurWeekStartCalendar.add(Calendar.DAY_OF_MONTH, 7);
            dynCurWeekEndCalendar.add(Calendar.DAY_OF_MONTH, 7);
        }
        return periodCount;
    }

    /**
     * 按计划展示期间，构造计划展示期间的具体时间。
     * 列表的大小会根据计划展示期间的具体配置决定，存在差异。
     *
     * @param outlookPeriodId 计划展示期间ID
     * @param planDate  作为计划日期，该日期不能为空，否则无法构造计划展示期间
     * @return 包含满足以下条件的Map：
     * 1、{"success", true/false}，boolean值，构造成功时为true，否则为false
     * 2、{"msg", String}，错误信息，构造成功时，返回空字符串或null
     * 3、{"planPeriods", List<PlanPeriod>}，列表，本次构造的所有计划展示期间
     */
    public static Map<String, Object> buildPlanPeriods(Object outlookPeriodId, Date planDate) {
        // "success" is written only when a row or the final validation fails; putIfAbsent at the
        // end turns a run with no failures into success.
        Map<String, Object> result = new HashMap<>(4);
        List<PlanPeriod> planPeriods = new ArrayList<>();
        // A missing record returns at once with an empty list and a message naming the id.
        DynamicObject outlookPeriod = BusinessDataServiceHelper.loadSingleFromCache(outlookPeriodId, "msplan_outlookperiod");
        if (outlookPeriod == null) {
            logger.error("id={}的计划展示期不存在。", outlookPeriodId);
            result.put("success", false);
            result.put("msg", String.format(
                ResManager.loadKDString("id=%s的计划展示期不存在。", "PlanPeriodHelper_3", "mpscmm-msplan-business", new Object[0]), outlookPeriodId));
            result.put("planPeriods", planPeriods);
            return result;
        }
        // Each row is one segment of the display, and rows are processed in stored order. Order
        // matters because a by-period row links onto the end of the preceding by-period batch.
        DynamicObjectCollection entry = outlookPeriod.getDynamicObjectCollection("entryentityds");
        Date previousEndDate = null;
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            // 展示方式用来判断构建逻辑（合计or按期间）
            String showType = row.getString("showtype");
            String totalLab = row.getString("totallab");
            String periodType = row.getString("periodtype");
            String rollType = row.getString("rolltype");
            Date startDate = row.getDate("startdate");
            Date endDate = row.getDate("enddate");
            if (endDate != null) {
                // Snaps the configured end to the last instant of the period containing it, so the
                // whole period is included. With monthly type, an end of 2024-06-10 becomes
                // 2024-06-30 23:59:59.999.
                PlanPeriod endPeriod = findDatePeriod(periodType, endDate);
                endDate = endPeriod.getEndDate();
            }
            int periodCount = row.getInt("periodcount");
            int periodOffset = row.getInt("periodoffset");
            Date linkDate = null;
            // Only by-period rows that follow an earlier successful by-period batch get a link
            // date; total rows and the first by-period row use their own configuration. A previous
            // end of 2024-06-30 23:59:59.999 links to 2024-07-01 00:00.
            if (previousEndDate != null && PlanPeriodShowTypeEnum.BY_PERIOD.getValue().equals(showType)) {
                Calendar linkCal = Calendar.getInstance();
                linkCal.setTime(previousEndDate);
                linkCal.add(Calendar.DAY_OF_MONTH, 1);
                linkCal.set(Calendar.HOUR_OF_DAY, 0);
                linkCal.set(Calendar.MINUTE, 0);
                linkCal.set(Calendar.SECOND, 0);
                linkCal.set(Calendar.MILLISECOND, 0);
                linkDate = linkCal.getTime();
            }
            Map<String, Object> buildPeriodResult = buildPlanPeriods(periodType, showType, totalLab, rollType, startDate,
                endDate, periodCount, periodOffset, planDate, linkDate);
            // The private builder puts a boolean under "success" on every return path, and this
            // unboxing relies on that.
            boolean success = (boolean) buildPeriodResult.get("success");
            if (success) {
                List<PlanPeriod> batchPeriods = (List<PlanPeriod>) buildPeriodResult.get("planPeriods");
                planPeriods.addAll(batchPeriods);
                // Total rows and failed rows leave previousEndDate unchanged, so the next
                // by-period row links to the last successful by-period batch.
                if (PlanPeriodShowTypeEnum.BY_PERIOD.getValue().equals(showType) && !batchPeriods.isEmpty()) {
                    previousEndDate = batchPeriods.get(batchPeriods.size() - 1).getEndDate();
                }
            } else {
                // A failure does not stop the loop: later rows are still built. Each failure adds
                // a line with its one-based row number, and the lines are joined with CRLF.
                result.put("success", false);
                String errMsg = (String) buildPeriodResult.get("msg");
                errMsg = String.format(ResManager.loadKDString("计划展示期第%1$s行：%2$s",
                    "PlanPeriodHelper_4", "mpscmm-msplan-business", new Object[0]), i + 1, errMsg);
                String msg = (String) result.get("msg");
                if (StringUtils.isBlank(msg)) {
                    result.put("msg", errMsg);
                } else {
                    msg = msg + "\r\n" + errMsg;
                    result.put("msg", msg);
                }
            }
        }
        // Continuity is checked only when no row failed, so its message never mixes with row
        // errors.
        if (!result.containsKey("success") || Boolean.TRUE.equals(result.get("success"))) {
            Map<String, Object> validateResult = validatePlanPeriods(planPeriods);
            if (!(boolean) validateResult.get("success")) {
                result.put("success", false);
                result.put("msg", validateResult.get("msg"));
            }
        }
        // With an empty row collection, this yields success and an empty list.
        result.putIfAbsent("success", true);
        result.put("planPeriods", planPeriods);
        return result;
    }

    /**
     * 根据计划展示期间的具体配置，构造计划展示期间的具体时间。
     * 列表的大小会根据计划展示期间的具体配置决定，存在差异。
     *
     * linkStartDate 不为空时，为展示期间数据上一行的截至期间+1，作为本行的衔接起始日期。
     *
     * @return 包含满足以下条件的Map：
     * 1、{"success", true/false}，boolean值，构造成功时为true，否则为false
     * 2、{"msg", String}，错误信息，构造成功时为空字符串
     * 3、{"planPeriods", List<PlanPeriod>}，列表，本次构造的所有计划展示期间
     */
    private static Map<String, Object> buildPlanPeriods(String periodType, String showType, String totalLab, String rollType, Date startDate, Date endDate, int periodCount, int periodOffset,
        Date planDate, Date linkStartDate) {
        // Works in three stages. It validates the inputs required by the roll type, then resolves
        // the effective start and end (from the link date, from the plan date plus offset, or as
        // configured), then walks periods from the one containing the start. Every early return
        // carries success false and an empty list.
        Map<String, Object> result = new HashMap<>(4);
        List<PlanPeriod> planPeriods = new ArrayList<>(10);
        // 检查公共参数
        if (StringUtils.isBlank(periodType) || StringUtils.isBlank(showType) || StringUtils.isBlank(rollType)
            || planDate == null) {
            logger.error("构造计划展示期失败，公共参数异常。periodType={}, showType={}, rollType={}, planDate={}",
                periodType, showType, rollType, planDate);
            result.put("success", false);
            result.put("msg", ResManager.loadKDString("构造计划展示期失败，传入参数异常，请系统管理员查看日志分析。",
                "PlanPeriodHelper_0", "mpscmm-msplan-business", new Object[0]));
            result.put("planPeriods", planPeriods);
            return result;
        }

        // 按滚动方式校验参数
        if (PlanPeriodRollTypeEnum.FIXED.getValue().equals(rollType)) {
            // Fixed mode uses the configured range as is, so both dates and an ordered range are
            // required. periodCount must also be positive, although only the rolling branches read
            // it.
            if (startDate == null || endDate == null || periodCount <= 0 || endDate.before(startDate)) {
                logger.error("构造计划展示期失败，固定模式参数异常。rollType={}, startDate={}, endDate={}, periodCount={}",
                    rollType, startDate, endDate, periodCount);
                result.put("success", false);
                result.put("msg", ResManager.loadKDString("构造计划展示期失败，传入参数异常，请系统管理员查看日志分析。",
                    "PlanPeriodHelper_0", "mpscmm-msplan-business", new Object[0]));
                result.put("planPeriods", planPeriods);
                return result;
            }
        } else if (PlanPeriodRollTypeEnum.ROLLING.getValue().equals(rollType)) {
            // Rolling mode derives both ends from the plan date, offset and count, so only the
            // count needs checking.
            if (periodCount <= 0) {
                logger.error("构造计划展示期失败，滚动模式参数异常。rollType={}, periodCount={}", rollType, periodCount);
                result.put("success", false);
                result.put("msg", ResManager.loadKDString("构造计划展示期失败，传入参数异常，请系统管理员查看日志分析。",
                    "PlanPeriodHelper_0", "mpscmm-msplan-business", new Object[0]));
                result.put("planPeriods", planPeriods);
                return result;
            }
        } else if (PlanPeriodRollTypeEnum.START_ROLLS.getValue().equals(rollType)) {
            // Start-rolls mode derives the start from the plan date and keeps the configured end,
            // so only the end is required.
            if (endDate == null) {
                logger.error("构造计划展示期失败，仅开始日期滚动模式参数异常。rollType={}, endDate={}", rollType,
                    endDate);
                result.put("success", false);
                result.put("msg", ResManager.loadKDString("构造计划展示期失败，传入参数异常，请系统管理员查看日志分析。",
                    "PlanPeriodHelper_0", "mpscmm-msplan-business", new Object[0]));
                result.put("planPeriods", planPeriods);
                return result;
            }
        } else if (PlanPeriodRollTypeEnum.END_ROLLS.getValue().equals(rollType)) {
            // End-rolls mode derives the end from the plan date and keeps the configured start, so
            // only the start is required.
            if (startDate == null) {
                logger.error("构造计划展示期失败，仅结束日期滚动模式参数异常。rollType={}, startDate={}", rollType,
                    startDate);
                result.put("success", false);
                result.put("msg", ResManager.loadKDString("构造计划展示期失败，传入参数异常，请系统管理员查看日志分析。",
                    "PlanPeriodHelper_0", "mpscmm-msplan-business", new Object[0]));
                result.put("planPeriods", planPeriods);
                return result;
            }
        }

        // A link date replaces the row's own start so the segment butts against the previous row.
        // In rolling mode, the period count is then counted from the link date.
        if (linkStartDate != null) {
            startDate = linkStartDate;
            if (PlanPeriodRollTypeEnum.ROLLING.getValue().equals(rollType)) {
                endDate = rollPeriod(periodType, startDate, periodCount);
            } else if (PlanPeriodRollTypeEnum.START_ROLLS.getValue().equals(rollType)) {
                if (endDate.before(startDate)) {
                    logger.error("构造计划展示期失败，滚动方式=仅开始日期滚动，衔接起始期间晚于结束期间。");
                    result.put("success", false);
                    result.put("msg", ResManager.loadKDString("计划展示期设置错误，衔接起始期间晚于计划展示期结束期间。",
                        "PlanPeriodHelper_7", "mpscmm-msplan-business", new Object[0]));
                    result.put("planPeriods", planPeriods);
                    return result;
                }
            } else if (PlanPeriodRollTypeEnum.END_ROLLS.getValue().equals(rollType)) {
                // End-rolls keeps the link date as start, but the end still follows the plan date
                // plus offset, so it can fall before the link.
                PlanPeriod endPeriod = offsetPeriod(periodType, planDate, periodOffset);
                endDate = endPeriod.getEndDate();
                if (endDate.before(startDate)) {
                    logger.error("构造计划展示期失败，滚动方式=仅结束日期滚动，截止期间早于衔接起始期间。");
                    result.put("success", false);
                    result.put("msg", ResManager.loadKDString("计划展示期设置错误，衔接起始期间晚于计划展示期结束期间。",
                        "PlanPeriodHelper_7", "mpscmm-msplan-business", new Object[0]));
                    result.put("planPeriods", planPeriods);
                    return result;
                }
            } else {
                // Fixed mode and any roll type not listed above keep the configured end.
                if (endDate.before(startDate)) {
                    logger.error("构造计划展示期失败，滚动方式=固定，衔接起始期间晚于结束期间。");
                    result.put("success", false);
                    result.put("msg", ResManager.loadKDString("计划展示期设置错误，衔接起始期间晚于计划展示期结束期间。",
                        "PlanPeriodHelper_7", "mpscmm-msplan-business", new Object[0]));
                    result.put("planPeriods", planPeriods);
                    return result;
                }
            }
        } else {
            // 未衔接上一行时，按计划日期及偏移周期数计算滚动的起止期间
            if (PlanPeriodRollTypeEnum.ROLLING.getValue().equals(rollType)) {
                // For example, monthly type with plan date 2024-05-15, offset 1 and count 3: the
                // start becomes 2024-06-01, rollPeriod gives 2024-08-01, and the walk yields June,
                // July and August.
                PlanPeriod startPeriod = offsetPeriod(periodType, planDate, periodOffset);
                startDate = startPeriod.getStartDate();
                endDate = rollPeriod(periodType, startDate, periodCount);
            } else if (PlanPeriodRollTypeEnum.START_ROLLS.getValue().equals(rollType)) {
                PlanPeriod startPeriod = offsetPeriod(periodType, planDate, periodOffset);
                startDate = startPeriod.getStartDate();
                // The end is required here even though the earlier check ensured it, because the
                // derived start can pass it.
                if (endDate == null || endDate.before(startDate)) {
                    logger.error("构造计划展示期失败，滚动方式=仅开始日期滚动，起始期间晚于结束期间。");
                    result.put("success", false);
                    result.put("msg", ResManager.loadKDString("计划展示期设置错误，计划日期所在期间晚于计划展示期结束期间。",
                        "PlanPeriodHelper_1", "mpscmm-msplan-business", new Object[0]));
                    result.put("planPeriods", planPeriods);
                    return result;
                }
            } else if (PlanPeriodRollTypeEnum.END_ROLLS.getValue().equals(rollType)) {
                PlanPeriod endPeriod = offsetPeriod(periodType, planDate, periodOffset);
                endDate = endPeriod.getEndDate();
                // The configured start must not fall after the end derived from the plan date.
                if (endDate.before(startDate)) {
                    logger.error("构造计划展示期失败，滚动方式=仅结束日期滚动，截止期间早于起始期间。");
                    result.put("success", false);
                    result.put("msg", ResManager.loadKDString("计划展示期设置错误，计划日期所在期间早于计划展示期开始期间。",
                        "PlanPeriodHelper_2", "mpscmm-msplan-business", new Object[0]));
                    result.put("planPeriods", planPeriods);
                    return result;
                }
            }
        }

        // Without a link, a start inside a period still brings in that whole period. With fixed
        // mode and no link, the configured start and snapped end reach this point unchanged.
        PlanPeriod planPeriod = findDatePeriod(periodType, startDate);
        if (linkStartDate != null) {
            Date naturalStart = planPeriod.getStartDate();
            // When linked, the first period is clipped to begin at the link date and flagged
            // incomplete if it naturally started earlier. For example, a weekly row after a
            // monthly row ending 2024-05-31 links to Saturday 2024-06-01. That week naturally
            // starts Monday 2024-05-27, so the first period becomes 06-01 to 06-02.
            planPeriod.setStartDate(linkStartDate);
            if (naturalStart.before(linkStartDate)) {
                planPeriod.setComplete(false);
            }
        }
        // The end is compared with each period's start, so the last period included is the one
        // starting on or before the end, even if it runs past it. A null end yields no periods.
        while (endDate != null && !endDate.before(planPeriod.getStartDate())) {
            planPeriods.add(planPeriod);
            planPeriod = nextPeriod(periodType, planPeriod);
        }

        // Collapses the batch into one period labelled totalLab, spanning the first start to the
        // last end, and marks it so validation skips it.
        if (PlanPeriodShowTypeEnum.BY_TOTAL.getValue().equals(showType)) {
            PlanPeriod startPeriod = planPeriods.get(0);
            PlanPeriod endPeriod = planPeriods.get(planPeriods.size() - 1);
            PlanPeriod totalPeriod = new PlanPeriod(totalLab, startPeriod.getStartDate(), endPeriod.getEndDate());
            totalPeriod.setShowType(PlanPeriodShowTypeEnum.BY_TOTAL.getValue());
            planPeriods.clear();
            planPeriods.add(totalPeriod);
        }

        result.put("success", true);
        result.put("msg", "");
        result.put("planPeriods", planPeriods);
        return result;
    }

    /**
     * 按计划时间计算计划展示期间的偏移。
     * 返回包含planDate的planPeriod，根据周期类型以及偏移周期数，计算新的期间。
     *
     * @param periodType 周期类型
     * @param baseDate   基准日期（原日期）
     * @param offset     偏移的周期数
     */
    private static PlanPeriod offsetPeriod(String periodType, Date baseDate, int offset) {
        // An offset of 0 returns the period containing baseDate. Each step moves one period, so a
        // plan week split at a month boundary takes two steps.
        PlanPeriod basePeriod = findDatePeriod(periodType, baseDate);
        if (offset > 0) {
            for (int i = 0; i < offset; i++) {
                basePeriod = nextPeriod(periodType, basePeriod);
            }
        } else if (offset < 0) {
            for (int i = 0; i < -offset; i++) {
                basePeriod = prevPeriod(periodType, basePeriod);
            }
        }
        return basePeriod;
    }

    /**
     * 获取前一个计划展示期间。
     *
     * @param periodType 计划周期类型
     * @param planPeriod 原期间
     * @return 前一个期间
     */
    private static PlanPeriod prevPeriod(String periodType, PlanPeriod planPeriod) {
        Date startDate = planPeriod.getStartDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // The last millisecond of the day before the start always lies in the preceding period,
        // including the first half of a split plan week.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return findDatePeriod(periodType, calendar.getTime());
    }

    /**
     * 根据开始日期和期间数，计算滚动模式日期。
     *
     * @param periodType 计划展示期间类型
     * @param startDate  起始时间
     * @param periodCount 期间数
     * @return 计算出的结束时间
     */
    private static Date rollPeriod(String periodType, Date startDate, int periodCount) {
        // Returns an instant inside the last period, not its end: count-1 steps from the start.
        // The caller only compares it with period starts, so this is enough. For example, quarter
        // type from 2024-01-01 with count 4 moves 9 months to 2024-10-01, inside Q4.
        periodCount = periodCount - 1;
        if (PlanPeriodEnum.YEAR.getValue().equals(periodType)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.YEAR, periodCount);
            return calendar.getTime();
        } else if (PlanPeriodEnum.QUARTER.getValue().equals(periodType)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.MONTH, periodCount * 3);
            return calendar.getTime();
        } else if (PlanPeriodEnum.MONTH.getValue().equals(periodType)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.MONTH, periodCount);
            return calendar.getTime();
        } else if (PlanPeriodEnum.WEEK.getValue().equals(periodType)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.DAY_OF_MONTH, periodCount * 7);
            return calendar.getTime();
        } else if (PlanPeriodEnum.PLAN_WEEK.getValue().equals(periodType)) {
            // Plan weeks vary in length because split weeks are shorter, so this steps period by
            // period and returns the start of the last one.
            PlanPeriod startPeriod = findDatePeriod(periodType, startDate);
            for (int i = 0; i < periodCount; i++) {
                startPeriod = nextPeriod(periodType, startPeriod);
            }
            return startPeriod.getStartDate();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            // A count of 1 returns the start itself.
            calendar.add(Calendar.DAY_OF_MONTH, periodCount);
            return calendar.getTime();
        }
    }

    /**
     * 获取后一个计划展示期间。
     *
     * @param periodType 计划周期类型
     * @param planPeriod 原期间
     * @return 后一个期间
     */
    private static PlanPeriod nextPeriod(String periodType, PlanPeriod planPeriod) {
        Date endDate = planPeriod.getEndDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // Midnight after the end is the first instant of the following period. After the first
        // half of a split week ending 01-31, it lands on 02-01, the second half.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return findDatePeriod(periodType, calendar.getTime());
    }

    /**
     * 根据给定时间找到其所在计划展示期间。
     * 如周期类型为按年，需要找到date所处的年份的具体时间范围，封装到PlanPeriod。
     *
     * @param periodType  计划展示期间类型
     * @param date 要获取周期的日期
     * @return 满足条件的PlanPeriod
     */
    private static PlanPeriod findDatePeriod(String periodType, Date date) {
        // Each branch makes the start 00:00:00.000 and the end 23:59:59.999, so adjacent periods
        // meet exactly where validation expects them.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (PlanPeriodEnum.YEAR.getValue().equals(periodType)) {
            // 按年
            int year = cal.get(Calendar.YEAR);
            Calendar startCal = Calendar.getInstance();
            // set(year, month, day) keeps the other fields from the current time, which is why the
            // time fields are set explicitly.
            startCal.set(year, Calendar.JANUARY, 1);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            Calendar endCal = Calendar.getInstance();
            endCal.set(year, Calendar.DECEMBER, 31);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            return new PlanPeriod(String.valueOf(year), startCal.getTime(), endCal.getTime(), periodType);
        } else if (PlanPeriodEnum.QUARTER.getValue().equals(periodType)) {
            // 按季度
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            // For example, August (month 7) gives quarter 3, months 6 to 8 (July–September), an
            // end of 30 September, and the name "2024Q3".
            int quarter = (month / 3) + 1;
            int startMonth = (quarter - 1) * 3;
            int endMonth = startMonth + 2;
            Calendar startCal = Calendar.getInstance();
            startCal.set(year, startMonth, 1);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            Calendar endCal = Calendar.getInstance();
            // Day 1 is set together with the month so getActualMaximum reads the length of the
            // quarter's last month.
            endCal.set(year, endMonth, 1);
            int maxDay = endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            endCal.set(Calendar.DAY_OF_MONTH, maxDay);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            String quarterName = String.format("%1$sQ%2$s", year, quarter);
            return new PlanPeriod(quarterName, startCal.getTime(), endCal.getTime(), periodType);
        } else if (PlanPeriodEnum.MONTH.getValue().equals(periodType)) {
            // 按月
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            Calendar startCal = Calendar.getInstance();
            startCal.set(year, month, 1);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            // The maximum is taken from the input date's month: 2024-02-10 gives 29, and the name
            // "202402".
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            Calendar endCal = Calendar.getInstance();
            endCal.set(year, month, maxDay);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
            String monthName = sdf.format(cal.getTime());
            return new PlanPeriod(monthName, startCal.getTime(), endCal.getTime(), periodType);
        } else if (PlanPeriodEnum.WEEK.getValue().equals(periodType) || PlanPeriodEnum.PLAN_WEEK.getValue().equals(periodType)) {
            // 按周，将周一作为周开始，周日作为周结束
            Calendar startCal = Calendar.getInstance();
            // Uses a Monday-first week with at least four days in the first week. Setting
            // DAY_OF_WEEK to Monday then moves to the Monday of the same week, so a Sunday maps to
            // six days earlier.
            startCal.setFirstDayOfWeek(Calendar.MONDAY);
            startCal.setMinimalDaysInFirstWeek(4);
            startCal.setTime(cal.getTime());
            startCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(startCal.getTime());
            endCal.add(Calendar.DAY_OF_MONTH, 6);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            // The name uses the ISO week-year and unpadded week number of the date, for example
            // "2024W5".
            int[] weekInfo = calcISO8601WeekInfo(date);
            int startMonth = startCal.get(Calendar.MONTH);
            int endMonth = endCal.get(Calendar.MONTH);
            // Ordinary weeks, and plan weeks that stay within one month, are returned whole.
            if (PlanPeriodEnum.WEEK.getValue().equals(periodType) || startMonth == endMonth) {
                String weekName = String.format("%1$sW%2$s", weekInfo[0], weekInfo[1]);
                return new PlanPeriod(weekName, startCal.getTime(), endCal.getTime(), periodType);
            }
            // 按计划周周期分隔：如跨月，将跨月的部分拆成两个计划周
            int month = cal.get(Calendar.MONTH);
            // For example, 2024-01-31 lies in week Jan 29–Feb 4 and in the start month, so it gets
            // Jan 29–Jan 31, "2024W5-1". 2024-02-02 gets Feb 1–Feb 4, "2024W5-2". Setting the year
            // as well handles weeks spanning December and January.
            if (month == startMonth) {
                int maxDay = startCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                endCal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
                endCal.set(Calendar.MONTH, startMonth);
                endCal.set(Calendar.DAY_OF_MONTH, maxDay);
                String weekName = String.format("%1$sW%2$s-1", weekInfo[0], weekInfo[1]);
                return new PlanPeriod(weekName, startCal.getTime(), endCal.getTime(), periodType);
            } else {
                startCal.set(Calendar.YEAR, endCal.get(Calendar.YEAR));
                startCal.set(Calendar.MONTH, endMonth);
                startCal.set(Calendar.DAY_OF_MONTH, 1);
                String weekName = String.format("%1$sW%2$s-2", weekInfo[0], weekInfo[1]);
                return new PlanPeriod(weekName, startCal.getTime(), endCal.getTime(), periodType);
            }
        } else {
            // 按天
            Calendar startCal = Calendar.getInstance();
            // A day period covers the date's own day, named yyyyMMdd.
            startCal.setTime(date);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(date);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String dayName = sdf.format(date);
            return new PlanPeriod(dayName, startCal.getTime(), endCal.getTime(), periodType);
        }
    }

    /**
     * 根据ISO 8601标准，计算指定日期的周年周数，返回值为{年, 周}
     */
    private static int[] calcISO8601WeekInfo(Date date) {
        // An ISO week belongs to the year of its Thursday. Its number counts Thursdays from the
        // first Thursday of that year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // 获取周几（1~7）
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // 获取本周周四的日期
        int diff = 3 - ((dayOfWeek + 5) % 7);
        // (dow+5)%7 maps Monday through Sunday to 0 through 6, so 3 minus that moves to the
        // Thursday of the same Monday-first week. Sunday moves back three days.
        cal.add(Calendar.DATE, diff);
        // 获取周四所在年
        int year = cal.get(Calendar.YEAR);

        Calendar firstThursday = Calendar.getInstance();
        firstThursday.set(Calendar.YEAR, year);
        firstThursday.set(Calendar.MONTH, Calendar.JANUARY);
        firstThursday.set(Calendar.DATE, 1);
        firstThursday.set(Calendar.HOUR_OF_DAY, 0);
        firstThursday.set(Calendar.MINUTE, 0);
        firstThursday.set(Calendar.SECOND, 0);
        firstThursday.set(Calendar.MILLISECOND, 0);
        // 获取1月1号的周几
        dayOfWeek = firstThursday.get(Calendar.DAY_OF_WEEK);
        // 获取第一个周四的日期
        diff = 3 - ((dayOfWeek + 5) % 7);
        firstThursday.add(Calendar.DATE, diff);

        if (firstThursday.get(Calendar.YEAR) != year) {
            // 若第一个周四的年不属于周四所在年份，则加7天。例如：2016-1-1为周五，2016-1-4为周一，属于2016年
            // 为了避免算到2015-12-31（周四）导致周数差出一个星期的情况，直接向后移一个星期
            firstThursday.add(Calendar.DATE, 7);
        }
        // Both dates are Thursdays, so the inclusive count is 7k+1 and integer division drops the
        // extra day. For 2016-01-01 the Thursday is 2015-12-31, the first Thursday is 2015-01-01,
        // and the count is 365, giving 365/7+1 = 53, that is {2015, 53}.
        int diffDay = calcPeriodCountByDay(firstThursday.getTime(), cal.getTime());
        int weekNum = diffDay / 7 + 1;
        return new int[]{year, weekNum};
    }

    /**
     * 校验PlanPeriods是否合法。
     * 由于【合计】列不参予连续性分析，因此前置过滤掉。
     */
    private static Map<String, Object> validatePlanPeriods(List<PlanPeriod> planPeriods) {
        // Reports only the first problem found, with the names and yyyy-MM-dd ranges of the two
        // neighbouring periods.
        Map<String, Object> result = new HashMap<>(2);
        List<PlanPeriod> nonTotal = new ArrayList<>();
        for (PlanPeriod p : planPeriods) {
            if (!PlanPeriodShowTypeEnum.BY_TOTAL.getValue().equals(p.getShowType())) {
                nonTotal.add(p);
            }
        }
        if (nonTotal.size() <= 1) {
            result.put("success", true);
            return result;
        }
        // After sorting by start, only neighbours need comparing to find any gap or overlap.
        nonTotal.sort((a, b) -> a.getStartDate().compareTo(b.getStartDate()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < nonTotal.size() - 1; i++) {
            PlanPeriod curr = nonTotal.get(i);
            PlanPeriod next = nonTotal.get(i + 1);
            // A later start must be exactly midnight of the day after the current end. An end of
            // 06-30 23:59:59.999 requires a start of 07-01 00:00; anything later is a gap.
            if (next.getStartDate().after(curr.getEndDate())) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(curr.getEndDate());
                cal.add(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                if (!cal.getTime().equals(next.getStartDate())) {
                    String msg = String.format(
                        ResManager.loadKDString("计划展示期不连续：期间“%1$s”(%2$s~%3$s)与期间“%4$s”(%5$s~%6$s)之间存在间隙。",
                            "PlanPeriodHelper_6", "mpscmm-msplan-business", new Object[0]),
                        curr.getName(), sdf.format(curr.getStartDate()), sdf.format(curr.getEndDate()),
                        next.getName(), sdf.format(next.getStartDate()), sdf.format(next.getEndDate()));
                    result.put("success", false);
                    result.put("msg", msg);
                    return result;
                }
            } else {
                // A start at or before the current end is an overlap, including two rows
                // configured over the same dates.
                String msg = String.format(
                    ResManager.loadKDString("计划展示期存在交叉：期间“%1$s”(%2$s~%3$s)与期间“%4$s”(%5$s~%6$s)时间范围重叠。",
                        "PlanPeriodHelper_5", "mpscmm-msplan-business", new Object[0]),
                    curr.getName(), sdf.format(curr.getStartDate()), sdf.format(curr.getEndDate()),
                    next.getName(), sdf.format(next.getStartDate()), sdf.format(next.getEndDate()));
                result.put("success", false);
                result.put("msg", msg);
                return result;
            }
        }
        result.put("success", true);
        return result;
    }

}
