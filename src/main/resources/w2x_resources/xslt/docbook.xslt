<?xml version="1.0" encoding="UTF-8"?>
<!-- DocBook V4.5 from the semantic XHTML made by w2x:xed/main.xed.
     Parameters:
     hierarchy-name: "article" (the default) or "book"; in a book, the top
       sections are chapters.
     cals-tables: "yes" for CALS tables (using the colnum attributes of
       convert.set-column-number, computed when absent), else the HTML table
       model. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  xmlns:mml="http://www.w3.org/1998/Math/MathML"
  exclude-result-prefixes="h mml">

  <xsl:import href="cals.xslt"/>

  <xsl:output method="xml" encoding="UTF-8"
    doctype-public="-//OASIS//DTD DocBook XML V4.5//EN"
    doctype-system="http://www.oasis-open.org/docbook/xml/4.5/docbookx.dtd"/>

  <xsl:param name="hierarchy-name" select="'article'"/>
  <xsl:param name="cals-tables" select="'no'"/>

  <xsl:key name="id" match="*[@id]" use="@id"/>

  <xsl:variable name="book" select="$hierarchy-name = 'book'"/>

  <xsl:template match="/">
    <xsl:apply-templates select="h:html/h:body"/>
  </xsl:template>

  <xsl:template match="h:body">
    <xsl:element name="{$hierarchy-name}">
      <title><xsl:value-of select="normalize-space(../h:head/h:title)"/></title>
      <xsl:variable name="front"
        select="node()[not(self::h:div[@class = 'role-section'])]"/>
      <xsl:choose>
        <xsl:when test="$book and $front[self::*]">
          <preface>
            <title><xsl:value-of select="normalize-space(../h:head/h:title)"/></title>
            <xsl:apply-templates select="$front"/>
          </preface>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="$front"/>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:apply-templates select="h:div[@class = 'role-section']"/>
    </xsl:element>
  </xsl:template>

  <!-- Sections ========================================================== -->

  <xsl:template match="h:div[@class = 'role-section']">
    <xsl:variable name="heading" select="*[1]"/>
    <xsl:element name="{substring('chaptersection', 1 + 7 * not($book and parent::h:body), 7)}">
      <xsl:if test="$heading/@id">
        <xsl:attribute name="id"><xsl:value-of select="$heading/@id"/></xsl:attribute>
      </xsl:if>
      <title><xsl:apply-templates select="$heading/node()"/></title>
      <xsl:apply-templates select="node()[not(. = $heading)][not(self::h:div[@class = 'role-section'])]"/>
      <xsl:if test="not(*[position() > 1][not(self::h:div[@class = 'role-footnotes'])])">
        <para/>
      </xsl:if>
      <xsl:apply-templates select="h:div[@class = 'role-section']"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="h:div[@class = 'role-footnotes']"/>

  <xsl:template match="h:div">
    <xsl:apply-templates/>
  </xsl:template>

  <!-- A heading outside a section. -->
  <xsl:template match="h:h1|h:h2|h:h3|h:h4|h:h5|h:h6">
    <para><emphasis role="bold"><xsl:apply-templates/></emphasis></para>
  </xsl:template>

  <!-- Blocks ============================================================ -->

  <xsl:template match="h:p">
    <xsl:choose>
      <xsl:when test="h:img and not(*[not(self::h:img)]) and not(normalize-space(text()))">
        <xsl:for-each select="h:img">
          <mediaobject><xsl:call-template name="image"/></mediaobject>
        </xsl:for-each>
      </xsl:when>
      <xsl:otherwise>
        <para><xsl:apply-templates/></para>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="h:pre">
    <programlisting><xsl:apply-templates/></programlisting>
  </xsl:template>

  <xsl:template match="h:blockquote">
    <blockquote><xsl:apply-templates/></blockquote>
  </xsl:template>

  <xsl:template match="h:ul">
    <itemizedlist><xsl:apply-templates/></itemizedlist>
  </xsl:template>

  <xsl:template match="h:ol">
    <orderedlist><xsl:apply-templates/></orderedlist>
  </xsl:template>

  <xsl:template match="h:li">
    <listitem>
      <xsl:apply-templates/>
      <xsl:if test="not(*)"><para/></xsl:if>
    </listitem>
  </xsl:template>

  <!-- Tables ============================================================ -->

  <xsl:template match="h:table[$cals-tables = 'yes']">
    <xsl:call-template name="cals-table">
      <xsl:with-param name="element" select="'informaltable'"/>
    </xsl:call-template>
  </xsl:template>

  <!-- The HTML table model. -->
  <xsl:template match="h:table">
    <informaltable><xsl:apply-templates/></informaltable>
  </xsl:template>

  <xsl:template match="h:thead|h:tbody|h:tr|h:td|h:th">
    <xsl:element name="{local-name()}">
      <xsl:copy-of select="@colspan|@rowspan"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <!-- Inlines =========================================================== -->

  <xsl:template match="h:b|h:strong">
    <emphasis role="bold"><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:i|h:em">
    <emphasis><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:u">
    <emphasis role="underline"><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:sup">
    <superscript><xsl:apply-templates/></superscript>
  </xsl:template>

  <xsl:template match="h:sub">
    <subscript><xsl:apply-templates/></subscript>
  </xsl:template>

  <xsl:template match="h:code|h:tt|h:kbd|h:samp">
    <literal><xsl:apply-templates/></literal>
  </xsl:template>

  <xsl:template match="h:br">
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="h:a[@href]">
    <xsl:choose>
      <xsl:when test="starts-with(@href, '#')">
        <link linkend="{substring(@href, 2)}"><xsl:apply-templates/></link>
      </xsl:when>
      <xsl:otherwise>
        <ulink url="{@href}"><xsl:apply-templates/></ulink>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="h:a[@id and not(@href)]">
    <anchor id="{@id}"/>
  </xsl:template>

  <xsl:template match="h:img">
    <inlinemediaobject><xsl:call-template name="image"/></inlinemediaobject>
  </xsl:template>

  <xsl:template name="image">
    <imageobject>
      <imagedata fileref="{@src}">
        <xsl:if test="@width">
          <xsl:attribute name="width"><xsl:value-of select="@width"/>px</xsl:attribute>
          <xsl:attribute name="depth"><xsl:value-of select="@height"/>px</xsl:attribute>
        </xsl:if>
      </imagedata>
    </imageobject>
    <xsl:if test="normalize-space(@alt)">
      <textobject><phrase><xsl:value-of select="@alt"/></phrase></textobject>
    </xsl:if>
  </xsl:template>

  <xsl:template match="h:object[@type = 'application/mathml+xml']">
    <inlineequation>
      <inlinemediaobject>
        <imageobject><imagedata fileref="{@data}" format="MathML"/></imageobject>
        <textobject><phrase><xsl:value-of select="."/></phrase></textobject>
      </inlinemediaobject>
    </inlineequation>
  </xsl:template>

  <xsl:template match="mml:math">
    <inlineequation><xsl:copy-of select="."/></inlineequation>
  </xsl:template>

  <xsl:template match="h:sup[@class = 'role-footnote-ref']">
    <xsl:variable name="note" select="key('id', substring-after(h:a/@href, '#'))"/>
    <footnote>
      <xsl:apply-templates select="$note/node()"/>
      <xsl:if test="not($note/*)"><para/></xsl:if>
    </footnote>
  </xsl:template>

  <xsl:template match="h:a[@class = 'role-footnote-number']"/>

  <xsl:template match="h:span[@class = 'role-index-term']">
    <indexterm>
      <xsl:choose>
        <xsl:when test="contains(@title, ':')">
          <primary><xsl:value-of select="substring-before(@title, ':')"/></primary>
          <secondary><xsl:value-of select="substring-after(@title, ':')"/></secondary>
        </xsl:when>
        <xsl:otherwise>
          <primary><xsl:value-of select="@title"/></primary>
        </xsl:otherwise>
      </xsl:choose>
    </indexterm>
  </xsl:template>

  <xsl:template match="h:*">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="processing-instruction()|comment()"/>
</xsl:stylesheet>
