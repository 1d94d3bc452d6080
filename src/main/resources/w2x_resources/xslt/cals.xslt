<?xml version="1.0" encoding="UTF-8"?>
<!-- Imported by docbook.xslt and topic.xslt: a CALS table (tgroup, colspec,
     thead, tbody, row, entry) from an XHTML table. The first column of a cell
     is its colnum attribute (convert.set-column-number), else it is computed
     from the spans of the cells before it in its row. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  exclude-result-prefixes="h">

  <xsl:template name="cals-table">
    <xsl:param name="element"/>
    <xsl:variable name="cells" select="h:thead/h:tr/*|h:tbody/h:tr/*|h:tr/*"/>
    <xsl:variable name="cols">
      <xsl:for-each select="$cells">
        <xsl:sort data-type="number" order="descending"
          select="sum(@colnum) + not(@colnum) * (1 + count(preceding-sibling::*)
                  + sum(preceding-sibling::*/@colspan) - count(preceding-sibling::*/@colspan))
                  + sum(@colspan) - count(@colspan)"/>
        <xsl:if test="position() = 1">
          <xsl:call-template name="column"/>
          <xsl:if test="@colspan">+<xsl:value-of select="@colspan - 1"/></xsl:if>
        </xsl:if>
      </xsl:for-each>
    </xsl:variable>
    <xsl:variable name="count">
      <xsl:choose>
        <xsl:when test="contains($cols, '+')">
          <xsl:value-of select="substring-before($cols, '+') + substring-after($cols, '+')"/>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="$cols"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:element name="{$element}">
      <tgroup cols="{$count}">
        <xsl:call-template name="colspecs">
          <xsl:with-param name="count" select="$count"/>
        </xsl:call-template>
        <xsl:if test="h:thead">
          <thead><xsl:apply-templates select="h:thead/h:tr" mode="cals"/></thead>
        </xsl:if>
        <tbody><xsl:apply-templates select="h:tbody/h:tr|h:tr" mode="cals"/></tbody>
      </tgroup>
    </xsl:element>
  </xsl:template>

  <xsl:template name="colspecs">
    <xsl:param name="count"/>
    <xsl:param name="i" select="1"/>
    <xsl:if test="$i &lt;= $count">
      <colspec colname="c{$i}"/>
      <xsl:call-template name="colspecs">
        <xsl:with-param name="count" select="$count"/>
        <xsl:with-param name="i" select="$i + 1"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <!-- The first column of a cell: its colnum, else computed from the spans
       of the cells before it in its row. -->
  <xsl:template name="column">
    <xsl:choose>
      <xsl:when test="@colnum"><xsl:value-of select="@colnum"/></xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="1 + count(preceding-sibling::*)
          + sum(preceding-sibling::*/@colspan) - count(preceding-sibling::*/@colspan)"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="h:tr" mode="cals">
    <row><xsl:apply-templates select="h:td|h:th" mode="cals"/></row>
  </xsl:template>

  <xsl:template match="h:td|h:th" mode="cals">
    <xsl:variable name="column"><xsl:call-template name="column"/></xsl:variable>
    <entry>
      <xsl:choose>
        <xsl:when test="@colspan &gt; 1">
          <xsl:attribute name="namest">c<xsl:value-of select="$column"/></xsl:attribute>
          <xsl:attribute name="nameend">c<xsl:value-of select="$column + @colspan - 1"/></xsl:attribute>
        </xsl:when>
        <xsl:otherwise>
          <xsl:attribute name="colname">c<xsl:value-of select="$column"/></xsl:attribute>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:if test="@rowspan &gt; 1">
        <xsl:attribute name="morerows"><xsl:value-of select="@rowspan - 1"/></xsl:attribute>
      </xsl:if>
      <xsl:apply-templates/>
    </entry>
  </xsl:template>

</xsl:stylesheet>
