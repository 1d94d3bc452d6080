package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest
{
    @Test
    public void quotedArgumentsSplitBackToThemselves()
    {
        String[] args = { "plain", "", "two words", "say \"hi\"", "it's",
                          "C:\\dir\\file.txt", "C:\\a b\\", "tab\there" };
        StringBuilder line = new StringBuilder();
        for (String arg : args) {
            line.append(StringUtil.quoteArgument(arg)).append(' ');
        }
        assertArrayEquals(args, StringUtil.splitArguments(line.toString()));
    }

    @Test
    public void splitArgumentsHonoursBothQuotes()
    {
        assertArrayEquals(new String[] { "-p", "a b", "x\\\"y", "" },
                          StringUtil.splitArguments(
                              "  -p 'a b'\n\"x\\\\\\\"y\" \"\"  "));
        assertEquals(0, StringUtil.splitArguments(" \n\t").length);
    }

    @Test
    public void splitKeepsEmptyParts()
    {
        assertArrayEquals(new String[] { "-step", "", "name" },
                          StringUtil.split("-step::name", ':'));
        assertArrayEquals(new String[] { "" }, StringUtil.split("", ';'));
    }
}
