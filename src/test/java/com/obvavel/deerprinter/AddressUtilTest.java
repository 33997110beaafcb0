package com.obvavel.deerprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvavel.deerprinter.util.AddressUtil;

import org.junit.Test;

/** Plain JUnit: AddressUtil and TextUtil need no Android. */
public class AddressUtilTest {

    @Test
    public void cutsAddressAtTheOneKnownTowerName() throws Exception {
        assertEquals("馨园5号北口", AddressUtil.analyse("河北（保定）()生活馨园5号北口"));
        // "德馨园5" is a new-tower name; the old tower "馨园" inside it does not count twice.
        assertEquals("德馨园5号楼", AddressUtil.analyse("河北德馨园5号楼"));
        for (String address : new String[]{"北京市朝阳区建国路1号", "新然小区馨园3号"}) {
            try {
                AddressUtil.analyse(address);
                fail(address);
            } catch (Exception e) {
                assertEquals("分析错误", e.getMessage());
            }
        }
    }
}
