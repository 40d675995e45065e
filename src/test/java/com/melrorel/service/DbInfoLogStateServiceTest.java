/*
 * Tests DbInfoLogStateService directly against the in-memory MongoDB: paging and counting by
 * Criteria, lookups by one id and by an id list, partial update and delete, rendering row JSON as
 * HTML table rows, and splitting a large row list into parts.
 */
package com.melrorel.service;

import cn.hutool.json.JSONUtil;

import com.melrorel.ServerTestBase;
import com.melrorel.entity.DbInfoLog;
import com.melrorel.entity.DbInfoLogState;
import com.melrorel.util.mongo.PageResultDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class DbInfoLogStateServiceTest extends ServerTestBase {

    @Autowired
    private DbInfoLogStateService dbInfoLogStateService;

    /**
     * The test methods read the generated id back from the returned object after save.
     */
    private DbInfoLogState save(String dbInfoLogId, long createTime) {
        DbInfoLogState state = new DbInfoLogState();
        state.setDbInfoLogId(dbInfoLogId);
        state.setGatherLogContent("[]");
        state.setCreateTime(new Date(createTime));
        dbInfoLogStateService.save(state);
        return state;
    }

    @Test
    void pagedNewestFirstCountedAndListed() throws Exception {
        // Inserted out of time order, so the results show the sort rather than the insertion
        // order.
        save("a", 1000);
        save("a", 3000);
        save("a", 2000);
        save("b", 4000);
        List<Criteria> params = List.of(Criteria.where("dbInfoLogId").is("a"));

        // Page 1 of size 2 gives the newest two of the three states of a, by createTime
        // descending.
        PageResultDto<DbInfoLogState> page = dbInfoLogStateService.selectByParams(params, 1, 2);
        assertEquals(3, page.getTotal());
        assertEquals(List.of(3000L, 2000L), page.getList().stream().map(s -> s.getCreateTime().getTime()).collect(Collectors.toList()));
        // Page results leave out gatherLogContent.
        assertNull(page.getList().get(0).getGatherLogContent());
        PageResultDto<DbInfoLogState> secondPage = dbInfoLogStateService.selectByParams(params, 2, 2);
        // Page 2 skips (2 - 1) * 2 = 2 records, leaving only the oldest.
        assertEquals(1000L, secondPage.getList().get(0).getCreateTime().getTime());
        assertEquals(3L, dbInfoLogStateService.countByParams(params));
        // Takes no filter and returns all four states of both databases.
        assertEquals(4, dbInfoLogStateService.selectAllByParams().size());
    }

    @Test
    void lookedUpUpdatedAndDeleted() throws Exception {
        DbInfoLogState first = save("a", 1000);
        DbInfoLogState second = save("b", 2000);
        DbInfoLogState third = save("c", 3000);

        assertEquals("b", dbInfoLogStateService.selectById(second.getId()).getDbInfoLogId());
        // The ids are given as one comma-separated string.
        List<String> byIds = dbInfoLogStateService.selectByIdArray(first.getId() + "," + third.getId()).stream()
                .map(DbInfoLogState::getDbInfoLogId).collect(Collectors.toList());
        // Results come in descending id order, not the order given; the ids are random, so the
        // expected list depends on which id is greater.
        assertEquals(first.getId().compareTo(third.getId()) > 0 ? List.of("a", "c") : List.of("c", "a"), byIds);

        DbInfoLogState change = new DbInfoLogState();
        change.setId(first.getId());
        change.setErrorMsg("failed");
        // change holds only an id and errorMsg; the other fields keep their stored values, as
        // dbInfoLogId a shows.
        dbInfoLogStateService.updateById(change);
        DbInfoLogState updated = dbInfoLogStateService.selectById(first.getId());
        assertEquals("failed", updated.getErrorMsg());
        assertEquals("a", updated.getDbInfoLogId());

        dbInfoLogStateService.deleteById(first.getId());
        assertNull(dbInfoLogStateService.selectById(first.getId()));
        // An id with no document is ignored, and the others are still deleted.
        dbInfoLogStateService.deleteById(new String[] {second.getId(), "missing"});
        assertEquals(List.of("c"), dbInfoLogStateService.selectAllByParams().stream().map(DbInfoLogState::getDbInfoLogId).collect(Collectors.toList()));
    }

    @Test
    void queryResultToHtmlRendersRows() {
        // The rows have different keys: the header uses the first row's keys a and b, so c of the
        // second row is not shown and its missing b gives an empty cell.
        String json = "[{\"a\":\"<x&'\\\"\",\"b\":1},{\"a\":null,\"c\":2}]";
        // Each data row starts with its number from 1; <, &, ' and " are escaped, and null becomes
        // an empty cell.
        String expected = "<tr><td></td><td>a</td><td>b</td></tr><tr><td>1</td><td>&lt;x&amp;&#39;&quot;</td><td>1</td></tr>"
                + "<tr><td>2</td><td></td><td></td></tr>";

        assertEquals(expected, dbInfoLogStateService.queryResultToHtml(json));
        // JSON text and an already parsed array give the same result.
        assertEquals(expected, dbInfoLogStateService.queryResultToHtml(JSONUtil.parseArray(json)));
        // An empty array gives no header row either.
        assertEquals("", dbInfoLogStateService.queryResultToHtml("[]"));
    }

    @Test
    void buildSplitStatesCutsPartsOf5000() {
        // 12000 rows split into parts of 5000, 5000 and 2000.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < 12000; i++) {
            rows.add(Map.of("n", i));
        }
        DbInfoLog dbInfo = new DbInfoLog();
        dbInfo.setId("db1");
        DbInfoLogState state = new DbInfoLogState();
        state.setResTimes(5L);
        List<DbInfoLogState> parts = new ArrayList<>();

        DbInfoLogState all = dbInfoLogStateService.buildSplitStates(rows, dbInfo, state, "t1", parts);

        assertEquals(List.of(5000, 5000, 2000), parts.stream().map(DbInfoLogState::getRowsNum).collect(Collectors.toList()));
        // The given state is reused as the first part, not copied.
        assertSame(state, parts.get(0));
        assertEquals("db1", parts.get(2).getDbInfoLogId());
        // Later parts take their dbInfoLogId from dbInfo and their resTimes from the given state.
        assertEquals(5L, parts.get(2).getResTimes());
        // The third part starts at row 10000, so rows keep their order across parts.
        assertEquals("[{\"n\":10000}", parts.get(2).getGatherLogContent().substring(0, 12));
        // Consecutive parts are one second apart in createTime, so sorting by time restores their
        // order.
        assertEquals(1000, parts.get(1).getCreateTime().getTime() - parts.get(0).getCreateTime().getTime());
        // The returned state holds all 12000 rows together.
        assertEquals(12000, all.getRowsNum());
        assertEquals(12000, JSONUtil.parseArray(all.getGatherLogContent()).size());
    }
}
