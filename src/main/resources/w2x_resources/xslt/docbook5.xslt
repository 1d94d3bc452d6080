<?xml version="1.0" encoding="UTF-8"?>
<!-- DocBook V5.0 from the semantic XHTML made by w2x:xed/main.xed: the
     DocBook V4.5 of docbook.xslt (same parameters), moved to the DocBook 5
     namespace, ids becoming xml:id and ulinks xlink links. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:exsl="http://exslt.org/common"
  xmlns:xlink="http://www.w3.org/1999/xlink"
  xmlns:db="http://docbook.org/ns/docbook"
  exclude-result-prefixes="exsl">

  <xsl:import href="docbook.xslt"/>

  <xsl:output method="xml" encoding="UTF-8" doctype-public="" doctype-system=""/>

  <xsl:template match="/">
    <xsl:variable name="db4"><xsl:apply-imports/></xsl:variable>
    <xsl:apply-templates select="exsl:node-set($db4)/*" mode="db5"/>
  </xsl:template>

  <!-- MathML, kept as it is. -->
  <xsl:template match="*" mode="db5">
    <xsl:copy-of select="."/>
  </xsl:template>

  <xsl:template match="*[namespace-uri() = '']" mode="db5">
    <xsl:element name="db:{local-name()}" namespace="http://docbook.org/ns/docbook">
      <xsl:if test="not(parent::*)">
        <xsl:attribute name="version">5.0</xsl:attribute>
      </xsl:if>
      <xsl:apply-templates select="@*|node()" mode="db5"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="ulink" mode="db5" priority="1">
    <db:link xlink:href="{@url}"><xsl:apply-templates mode="db5"/></db:link>
  </xsl:template>

  <xsl:template match="@id" mode="db5">
    <xsl:attribute name="xml:id"><xsl:value-of select="."/></xsl:attribute>
  </xsl:template>

  <xsl:template match="@*|text()" mode="db5">
    <xsl:copy/>
  </xsl:template>
</xsl:stylesheet>
