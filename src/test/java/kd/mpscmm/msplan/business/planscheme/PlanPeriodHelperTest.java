package kd.mpscmm.msplan.business.planscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.StandInHost;
import kd.mpscmm.common.planscheme.model.PlanPeriod;

/**
 * 编码：周期类型 A年 B季 C月 D周 E计划周 F天；滚动方式 A固定 B滚动 C仅开始滚动 D仅结束滚动；展示方式 A按期间 B合计
 */
public class PlanPeriodHelperTest {

    private static final String ERR = "构造计划展示期失败，传入参数异常，请系统管理员查看日志分析。";

    private static Date d(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 一行：展示方式 周期类型 滚动方式 开始 结束 期间数 偏移（"-"为空） */
    private static String row(String spec) {
        // Example: "A C B - - 2 0" gives show type A, period type C, roll type B, no start or end
        // date, count 2 and offset 0. A "-" period type becomes an empty string, while a "-" date
        // leaves the field out entirely.
        String[] p = spec.split(" ");
        return "{'showtype':'" + p[0] + "','totallab':'合计','periodtype':'" + (p[1].equals("-") ? "" : p[1]) + "','rolltype':'" + p[2] + "'"
                + (p[3].equals("-") ? "" : ",'startdate':'" + p[3] + "'")
                + (p[4].equals("-") ? "" : ",'enddate':'" + p[4] + "'")
                + ",'periodcount':" + p[5] + ",'periodoffset':" + p[6] + "}";
    }

    /** 装入一个计划展示期并按计划日期构造 */
    private static Map<String, Object> build(long id, String planDate, String... rows) {
        StandInHost.load(("{'records':{'msplan_outlookperiod':[{'id':" + id + ",'entryentityds':["
                + java.util.Arrays.stream(rows).map(PlanPeriodHelperTest::row).collect(Collectors.joining(","))
                + "]}]}}").replace('\'', '"'));
        return PlanPeriodHelper.buildPlanPeriods(id, d(planDate));
    }

    @SuppressWarnings("unchecked")
    private static String periods(Map<String, Object> result) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // Each period renders as its name, a * when incomplete, /showType when set, then its date
        // range; a cut week, for example, shows as 2026W14*[2026-04-01~2026-04-05].
        return ((List<PlanPeriod>) result.get("planPeriods")).stream()
                .map(p -> p.getName() + (p.isComplete() ? "" : "*") + (p.getShowType() == null ? "" : "/" + p.getShowType())
                        + "[" + f.format(p.getStartDate()) + "~" + f.format(p.getEndDate()) + "]")
                .collect(Collectors.joining(","));
    }

    private static String ok(Map<String, Object> result) {
        // The message is used as the assertion's failure text, so a failed build shows why it
        // failed.
        assertEquals(result.get("msg") + "", true, result.get("success"));
        return periods(result);
    }

    /**
     * Declares the outlook entity's fields before each test; build then only adds records.
     */
    @Before
    public void setUp() {
        StandInHost.clear();
        StandInHost.load(("{'entities':{'msplan_outlookperiod':{'fields':{'entryentityds':{'fields':{'showtype':'text',"
                + "'totallab':'text','periodtype':'text','rolltype':'text','startdate':'date','enddate':'date',"
                + "'periodcount':'int','periodoffset':'int'}}}}}}").replace('\'', '"'));
    }

    @After
    public void tearDown() {
        StandInHost.clear();
    }

    @Test
    public void buildPlanPeriodsChainsRowsAndCollapsesTotals() {
        // The month row is widened to whole months, January to March. The total row becomes one
        // period named 合计 with show type B, covering January 1 to June 30. The weekly row starts
        // on April 1, the day after March ends, so its first week (March 30 to April 5) is cut and
        // marked incomplete.
        Map<String, Object> result = build(1, "2026-05-20", "A C A 2026-01-15 2026-03-10 1 0",
                "B B A 2026-01-01 2026-06-30 1 0", "A D B - - 2 0");
        assertEquals("202601[2026-01-01~2026-01-31],202602[2026-02-01~2026-02-28],202603[2026-03-01~2026-03-31],"
                + "合计/B[2026-01-01~2026-06-30],2026W14*[2026-04-01~2026-04-05],2026W15[2026-04-06~2026-04-12]",
                ok(result));
        // A successful build leaves msg null.
        assertNull(result.get("msg"));
    }

    /**
     * In the last case here, row 2 starts on February 1, right after row 1's January. That cuts
     * 2026Q1 to February and March, and the row runs to the quarter holding June 1. Row 3 ignores
     * its own start date and begins on July 1 after row 2, ending three months after May, the plan
     * date's month.
     */
    @Test
    public void buildsEachPeriodTypeAndRollType() {
        // Yearly rolling with offset -1 starts one year before the plan date's 2026, and count 2
        // ends at 2026.
        assertEquals("2025[2025-01-01~2025-12-31],2026[2026-01-01~2026-12-31]",
                ok(build(2, "2026-05-20", "A A B - - 2 -1")));
        // Start-only rolling with count 0 starts one quarter after the plan date's Q2 and runs to
        // the quarter holding the end date, November 5.
        assertEquals("2026Q3[2026-07-01~2026-09-30],2026Q4[2026-10-01~2026-12-31]",
                ok(build(3, "2026-05-20", "A B C - 2026-11-05 0 1")));
        // End-only rolling starts at the month holding March 5 and ends one month after May, the
        // plan date's month. The two-week planning-week case that follows counts the split week's
        // halves as two of its three periods.
        assertEquals("202603[2026-03-01~2026-03-31],202604[2026-04-01~2026-04-30],202605[2026-05-01~2026-05-31],"
                + "202606[2026-06-01~2026-06-30]", ok(build(4, "2026-05-20", "A C D 2026-03-05 - 0 1")));
        // 计划周在月末拆分；周按 ISO 年周命名，周日属于前一个周一开始的周
        assertEquals("2026W5-1[2026-01-26~2026-01-31],2026W5-2[2026-02-01~2026-02-01],2026W6[2026-02-02~2026-02-08]",
                ok(build(5, "2026-01-28", "A E B - - 3 0")));
        // The week of January 4 runs from December 29, 2025 and is still named by its ISO year,
        // 2026.
        assertEquals("2026W1[2025-12-29~2026-01-04]", ok(build(6, "2026-01-04", "A D B - - 1 0")));
        // Days are named yyyyMMdd. 2026 is not a leap year, so the day after February 28 is March
        // 1.
        assertEquals("20260228[2026-02-28~2026-02-28],20260301[2026-03-01~2026-03-01]",
                ok(build(7, "2026-02-28", "A F B - - 2 0")));
        // 衔接上一行：仅开始滚动取衔接日为起点，仅结束滚动按偏移取截止期间
        assertEquals("202601[2026-01-01~2026-01-31],2026Q1*[2026-02-01~2026-03-31],2026Q2[2026-04-01~2026-06-30],"
                + "202607[2026-07-01~2026-07-31],202608[2026-08-01~2026-08-31]", ok(build(8, "2026-05-20",
                "A C A 2026-01-01 2026-01-31 1 0", "A B C - 2026-06-01 0 0", "A C D 2026-01-01 - 0 3")));
    }

    @Test
    public void buildPlanPeriodsReportsFailures() {
        // An id with no record fails with a message naming the id and an empty period list.
        Map<String, Object> missing = PlanPeriodHelper.buildPlanPeriods(999L, d("2026-05-20"));
        assertEquals(false, missing.get("success"));
        assertEquals("id=999的计划展示期不存在。", missing.get("msg"));
        assertEquals("", periods(missing));

        // Rows 1 to 5 each differ from the valid row 6 by one missing value. They are a fixed row
        // without a start date, a rolling row with count 0, a start-only row without an end date,
        // an end-only row without a start date, and a row with no period type. The messages are
        // joined with CRLF under 1-based row numbers.
        assertEquals("计划展示期第1行：" + ERR + "\r\n计划展示期第2行：" + ERR + "\r\n计划展示期第3行：" + ERR
                + "\r\n计划展示期第4行：" + ERR + "\r\n计划展示期第5行：" + ERR,
                build(10, "2026-05-20", "A C A - 2026-03-01 1 0", "A C B - - 0 0", "A C C - - 0 0",
                        "A C D - - 0 0", "A - B - - 1 0", "A C B - - 1 0").get("msg"));
        // Row 1 ends in April, before the plan date's May, and row 2 starts in June, after it. Row
        // 3 covers January to March and passes, so it is absent from the message. Row 4 would
        // chain on from April but ends in February.
        assertEquals("计划展示期第1行：计划展示期设置错误，计划日期所在期间晚于计划展示期结束期间。"
                + "\r\n计划展示期第2行：计划展示期设置错误，计划日期所在期间早于计划展示期开始期间。"
                + "\r\n计划展示期第4行：计划展示期设置错误，衔接起始期间晚于计划展示期结束期间。",
                build(11, "2026-05-20", "A C C - 2026-04-01 0 0", "A C D 2026-06-01 - 0 0",
                        "A C A 2026-01-01 2026-03-01 1 0", "A C A 2026-01-01 2026-02-01 1 0").get("msg"));

        // 既非按期间也非合计的行不衔接上一行，由连续性校验发现间隙与交叉
        Map<String, Object> gap = build(12, "2026-05-20", "X C A 2026-01-01 2026-02-01 1 0",
                "X C A 2026-04-01 2026-04-01 1 0");
        // Rows producing 202601–202602 and 202604 leave March uncovered, so the build fails but
        // still returns the periods it made.
        assertEquals(false, gap.get("success"));
        assertEquals("计划展示期不连续：期间“202602”(2026-02-01~2026-02-28)与期间“202604”(2026-04-01~2026-04-30)之间存在间隙。",
                gap.get("msg"));
        assertTrue(periods(gap).startsWith("202601"));
        // Here the second row starts again at February, so 202602 appears twice and the overlap is
        // reported.
        assertEquals("计划展示期存在交叉：期间“202602”(2026-02-01~2026-02-28)与期间“202602”(2026-02-01~2026-02-28)时间范围重叠。",
                build(13, "2026-05-20", "X C A 2026-01-01 2026-02-01 1 0", "X C A 2026-02-01 2026-03-01 1 0")
                        .get("msg"));
    }

    @Test
    public void calcPeriodCountForEachPeriodType() {
        // Every period touched is counted: 2020, 2021 and 2022 give 3; 2025Q4 and 2026Q1 give 2;
        // October to January gives 4.
        assertEquals(3, PlanPeriodHelper.calcPeriodCount("A", d("2020-01-01"), d("2022-01-01")));
        assertEquals(2, PlanPeriodHelper.calcPeriodCount("B", d("2025-10-15"), d("2026-01-10")));
        assertEquals(4, PlanPeriodHelper.calcPeriodCount("C", d("2025-10-15"), d("2026-01-10")));
        // For weeks, the seven days from January 1 to 7 give 1, and the ten days to January 10
        // give 2.
        assertEquals(2, PlanPeriodHelper.calcPeriodCount("D", d("2026-01-01"), d("2026-01-10")));
        assertEquals(1, PlanPeriodHelper.calcPeriodCount("D", d("2026-01-01"), d("2026-01-07")));
        // 计划周：跨月的周算两期，起止落在跨月周的一半时只算一期
        assertEquals(4, PlanPeriodHelper.calcPeriodCount("E", d("2026-01-28"), d("2026-02-10")));
        // The four above are W5-1, W5-2, W6 and W7. February 1 alone is the second half of W5, and
        // January 27 to 30 fall inside its first half.
        assertEquals(1, PlanPeriodHelper.calcPeriodCount("E", d("2026-02-01"), d("2026-02-01")));
        assertEquals(1, PlanPeriodHelper.calcPeriodCount("E", d("2026-01-27"), d("2026-01-30")));
        // February 27 to March 2, 2026 covers the 27th, 28th, 1st and 2nd, four days; a null type
        // is counted the same way.
        assertEquals(4, PlanPeriodHelper.calcPeriodCount("F", d("2026-02-27"), d("2026-03-02")));
        assertEquals(4, PlanPeriodHelper.calcPeriodCount(null, d("2026-02-27"), d("2026-03-02")));
    }
}
