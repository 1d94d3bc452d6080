<?xml version="1.0" encoding="UTF-8"?>
<!-- Imported by the xhtml_*.xslt stylesheets: copies the semantic XHTML
     made by w2x:xed/main.xed, without the role-* classes. Parameter discard-index-terms: the index terms
     (span.role-index-term) are dropped unless it is "no". -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  xmlns="http://www.w3.org/1999/xhtml"
  exclude-result-prefixes="h">

  <xsl:param name="discard-index-terms" select="'yes'"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- Column numbers are for the CALS tables of DocBook and DITA; the role-*
       classes mark what the translator made for the other stylesheets. -->
  <xsl:template match="@colnum|@class[starts-with(., 'role-')]"/>

  <xsl:template match="h:span[contains(concat(' ', @class, ' '), ' role-index-term ')]">
    <xsl:if test="$discard-index-terms = 'no'">
      <xsl:copy-of select="."/>
    </xsl:if>
  </xsl:template>

  <!-- For the flavors which have no u element. -->
  <xsl:template match="h:u" mode="no-u">
    <span class="underline"><xsl:apply-templates/></span>
  </xsl:template>
</xsl:stylesheet>
