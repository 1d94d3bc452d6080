<?xml version="1.0" encoding="UTF-8"?>
<!-- Semantic XHTML 1.0 Strict from the XHTML made by w2x:xed/main.xed. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  exclude-result-prefixes="h">

  <xsl:import href="xhtml_base.xslt"/>

  <xsl:output method="xml" encoding="UTF-8"
    doctype-public="-//W3C//DTD XHTML 1.0 Strict//EN"
    doctype-system="http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"/>

  <xsl:template match="h:u">
    <xsl:apply-templates select="." mode="no-u"/>
  </xsl:template>

  <xsl:template match="@target"/>
</xsl:stylesheet>
