package com.valmeza.livingdetection.bean;

import static org.junit.Assert.assertEquals;

import com.valmeza.livingdetection.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EsLivingTitleTest {

    @Test
    public void flagsGiveTheirTitlesAndUnknownFlagsTheErrorTitle() {
        Harness h = new Harness();
        h.verifyInit("{livingType: 2, language: 'CN'}");
        assertEquals("请眨眨眼", EsLivingTitle.getTitleWithTitleEnum("10"));
        assertEquals("检测出错，请重试", EsLivingTitle.getTitleWithTitleEnum("16"));
    }

    @Test
    public void eachLanguageHasItsOwnInitializingTitle() {
        Harness h = new Harness();
        Set<String> titles = new HashSet<>();
        for (String language : new String[]{"CN", "EN", "TCN", "KR", "JP"}) {
            h.verifyInit("{livingType: 2, language: '" + language + "'}");
            titles.add(EsLivingTitle.getTitleWithTitleEnum("0"));
        }
        assertEquals(5, titles.size());
        assertEquals(true, titles.contains("Initializing, please wait"));
    }
}
