/*
 * Tests the rank list commands through SdkHarness, which setUp builds listening for every rank
 * reply. The first test writes scores and extra user data, then reads them back by uid, by rank
 * range, by uid list and as counts. The second checks that bad input and unknown rank ids answer
 * code 0 with their messages, and that unreadable stored data makes a user absent.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULRankListTest {
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness("/c/reportUserInfoInRankResult", "/c/modifyScoreByArrayResult",
                "/c/updateRankUserDataResult", "/c/getRankInfoResult", "/c/getUserInfoByIdInRankResult",
                "/c/getUserInfoByIdListInRankResult", "/c/getUserInfoListByRankIdResult", "/c/getUserNumInRankResult");
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private void report(String uid, String score) throws Exception {
        // Reports one user to the level list, with the score as a string and lv 1 as extra data,
        // and asserts success.
        JsonObject reply = sdk.send("/c/reportUserInfoInRank",
                "{\"rankId\":\"level\",\"userInfo\":{\"uid\":\"" + uid + "\",\"score\":\"" + score + "\",\"lv\":1}}");
        assertEquals(1, reply.getInt("code", -1));
    }

    @Test
    public void readsBackWritesRankedByScore() throws Exception {
        report("p1", "120");
        report("p2", "300");
        // modifyScoreByArray pairs uids with scores by position and takes the lower-case key
        // rankid inside info.
        assertEquals(1, sdk.send("/c/modifyScoreByArray",
                "{\"info\":{\"rankid\":\"level\",\"uids\":[\"p1\"],\"scores\":[\"450\"]}}").getInt("code", -1));
        assertEquals(1, sdk.send("/c/updateRankUserData",
                "{\"rankId\":\"level\",\"data\":{\"uidArray\":[\"p2\"],\"dataArray\":[{\"lv\":3}]}}").getInt("code", -1));

        // p1 moved from 120 to 450, above p2's 300, so p1 ranks 1, and its lv stays 1 from the
        // report.
        JsonObject p1 = sdk.send("/c/getUserInfoByIdInRank", "{\"rankId\":\"level\",\"uid\":\"p1\"}").get("userInfo").asObject();
        assertEquals("450", p1.getString("score", ""));
        assertEquals("1", p1.getString("rank", ""));
        assertEquals(1, p1.getInt("lv", 0));

        // rangeIds [2,2] selects rank 2 only: p2, whose lv the update raised to 3.
        JsonObject byRank = sdk.send("/c/getUserInfoListByRankId", "{\"rankId\":\"level\",\"rangeIds\":[2,2]}")
                .get("userInfoList").asObject();
        assertEquals("[p2]", byRank.names().toString());
        assertEquals("2", byRank.get("p2").asObject().getString("rank", ""));
        assertEquals(3, byRank.get("p2").asObject().getInt("lv", 0));

        // The unknown uid p9 is left out of the answer rather than returned empty.
        JsonObject list = sdk.send("/c/getUserInfoByIdListInRank", "{\"rankId\":\"level\",\"uidList\":[\"p2\",\"p9\"]}")
                .get("userInfoList").asObject();
        assertEquals("[p2]", list.names().toString());

        // An unknown rank id counts "0" instead of failing. Counts come back as strings here,
        // while getRankInfo gives userNum as a number.
        JsonObject counts = sdk.send("/c/getUserNumInRank", "{\"rankIds\":[\"level\",\"coins\"]}").get("info").asObject();
        assertEquals("2", counts.getString("level", ""));
        assertEquals("0", counts.getString("coins", ""));
        assertEquals(2, sdk.send("/c/getRankInfo", "{\"rankId\":\"level\"}").get("info").asObject().getInt("userNum", 0));
    }

    @Test
    public void checksAnswerCodeZeroWithTheirMessages() throws Exception {
        assertEquals("rankId为空", sdk.send("/c/reportUserInfoInRank",
                "{\"rankId\":\"\",\"userInfo\":{\"uid\":\"p1\",\"score\":\"1\"}}").getString("msg", ""));
        assertEquals("score为空", sdk.send("/c/reportUserInfoInRank",
                "{\"rankId\":\"level\",\"userInfo\":{\"uid\":\"p1\"}}").getString("msg", ""));
        // A null body answers the same as an empty rankId.
        assertEquals("rankId为空", sdk.send("/c/reportUserInfoInRank", "null").getString("msg", ""));
        assertEquals("uid为空", sdk.send("/c/reportUserInfoInRank", "{\"rankId\":\"level\"}").getString("msg", ""));
        assertEquals(0, sdk.send("/c/reportUserInfoInRank",
                "{\"rankId\":\"nope\",\"userInfo\":{\"uid\":\"p1\",\"score\":\"1\"}}").getInt("code", -1));
        // With no info at all, the missing uids are reported before anything else.
        assertEquals("未传入uid数据", sdk.send("/c/modifyScoreByArray", "{}").getString("msg", ""));
        assertEquals("未传入score数据", sdk.send("/c/modifyScoreByArray",
                "{\"info\":{\"rankid\":\"level\",\"uids\":[\"p1\"]}}").getString("msg", ""));
        // Passing the uid and score checks is not enough: the rank id nope matches no stored list.
        assertEquals("未找到与游戏传入排行榜id对应的数据库排行榜id", sdk.send("/c/modifyScoreByArray",
                "{\"info\":{\"rankid\":\"nope\",\"uids\":[\"p1\"],\"scores\":[1]}}").getString("msg", ""));
        assertEquals(0, sdk.send("/c/updateRankUserData",
                "{\"rankId\":\"nope\",\"data\":{\"uidArray\":[\"p1\"],\"dataArray\":[1]}}").getInt("code", -1));
        assertEquals(0, sdk.send("/c/getRankInfo", "{\"rankId\":\"nope\"}").getInt("code", -1));
        assertEquals(0, sdk.send("/c/getUserInfoListByRankId", "{\"rankId\":\"nope\"}").getInt("code", -1));
        assertEquals("p1信息不存在", sdk.send("/c/getUserInfoByIdInRank",
                "{\"rankId\":\"level\",\"uid\":\"p1\"}").getString("msg", ""));

        report("p2", "5");
        // A string given where extra data should be an object leaves p2 unreadable, so the lookup
        // answers as if p2 did not exist.
        sdk.send("/c/updateRankUserData", "{\"rankId\":\"level\",\"data\":{\"uidArray\":[\"p2\"],\"dataArray\":[\"a\"]}}");
        assertEquals("p2信息不存在", sdk.send("/c/getUserInfoByIdInRank",
                "{\"rankId\":\"level\",\"uid\":\"p2\"}").getString("msg", ""));
    }
}
