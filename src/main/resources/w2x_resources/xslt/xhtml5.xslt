<?xml version="1.0" encoding="UTF-8"?>
<!-- Semantic (X)HTML 5 from the XHTML made by w2x:xed/main.xed. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  xmlns="http://www.w3.org/1999/xhtml"
  exclude-result-prefixes="h">

  <xsl:import href="xhtml_base.xslt"/>

  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:template match="/">
    <xsl:text disable-output-escaping="yes">&lt;!DOCTYPE html&gt;&#10;</xsl:text>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="h:meta[@http-equiv]">
    <meta charset="{substring-after(@content, 'charset=')}"/>
  </xsl:template>

  <xsl:template match="h:tt">
    <code><xsl:apply-templates/></code>
  </xsl:template>

  <xsl:template match="h:a/@name"/>
</xsl:stylesheet>
