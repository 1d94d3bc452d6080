<?xml version="1.0" encoding="UTF-8"?>
<!-- A DITA topic from the semantic XHTML made by w2x:xed/main.xed.
     Parameters:
     topic-type: "topic" (the default) or "concept".
     single-topic: "yes" (the default): one topic, its sections being
       section elements; "no": a DITA composite (dita) holding one topic per
       section, nested like the sections, which map.xslt and bookmap.xslt
       take apart. The title of the document is then kept in a
       <?w2x-title TITLE?> processing instruction.
     Tables are CALS tables. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  xmlns:mml="http://www.w3.org/1998/Math/MathML"
  exclude-result-prefixes="h mml">

  <xsl:import href="cals.xslt"/>

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:param name="topic-type" select="'topic'"/>
  <xsl:param name="single-topic" select="'yes'"/>

  <xsl:variable name="type">
    <xsl:choose>
      <xsl:when test="$topic-type = 'concept'">concept</xsl:when>
      <xsl:otherwise>topic</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="body">
    <xsl:choose>
      <xsl:when test="$type = 'concept'">conbody</xsl:when>
      <xsl:otherwise>body</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="single" select="$single-topic != 'no'"/>
  <xsl:variable name="title" select="normalize-space(/h:html/h:head/h:title)"/>
  <xsl:variable name="root-id" select="'document'"/>

  <xsl:key name="id" match="*[@id]" use="@id"/>

  <xsl:template match="/">
    <xsl:variable name="front"
      select="h:html/h:body/node()[not(self::h:div[@class = 'role-section'])]"/>
    <xsl:choose>
      <xsl:when test="$single">
        <xsl:call-template name="doctype">
          <xsl:with-param name="name" select="$type"/>
        </xsl:call-template>
        <xsl:element name="{$type}">
          <xsl:attribute name="id"><xsl:value-of select="$root-id"/></xsl:attribute>
          <title><xsl:value-of select="$title"/></title>
          <xsl:element name="{$body}">
            <xsl:apply-templates select="$front"/>
            <xsl:apply-templates select="//h:div[@class = 'role-section']" mode="section"/>
          </xsl:element>
        </xsl:element>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="doctype">
          <xsl:with-param name="name" select="'dita'"/>
        </xsl:call-template>
        <dita>
          <xsl:processing-instruction name="w2x-title">
            <xsl:value-of select="$title"/>
          </xsl:processing-instruction>
          <xsl:if test="$front[self::* or normalize-space()]">
            <xsl:element name="{$type}">
              <xsl:attribute name="id"><xsl:value-of select="$root-id"/></xsl:attribute>
              <title><xsl:value-of select="$title"/></title>
              <xsl:element name="{$body}"><xsl:apply-templates select="$front"/></xsl:element>
            </xsl:element>
          </xsl:if>
          <xsl:apply-templates select="h:html/h:body/h:div[@class = 'role-section']" mode="topic"/>
        </dita>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="doctype">
    <xsl:param name="name"/>
    <xsl:text disable-output-escaping="yes">&lt;!DOCTYPE </xsl:text>
    <xsl:value-of select="$name"/>
    <xsl:choose>
      <xsl:when test="$name = 'dita'"> PUBLIC "-//OASIS//DTD DITA Composite//EN" "ditabase.dtd"</xsl:when>
      <xsl:when test="$name = 'concept'"> PUBLIC "-//OASIS//DTD DITA Concept//EN" "concept.dtd"</xsl:when>
      <xsl:otherwise> PUBLIC "-//OASIS//DTD DITA Topic//EN" "topic.dtd"</xsl:otherwise>
    </xsl:choose>
    <xsl:text disable-output-escaping="yes">&gt;&#10;</xsl:text>
  </xsl:template>

  <!-- Sections ========================================================== -->

  <xsl:template name="section-id">
    <xsl:choose>
      <xsl:when test="*[1]/@id"><xsl:value-of select="*[1]/@id"/></xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="concat('section', 1 +
          count(preceding::h:div[@class = 'role-section'] | ancestor::h:div[@class = 'role-section']))"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="h:div[@class = 'role-section']" mode="topic">
    <xsl:element name="{$type}">
      <xsl:attribute name="id"><xsl:call-template name="section-id"/></xsl:attribute>
      <title><xsl:apply-templates select="*[1]/node()"/></title>
      <xsl:element name="{$body}">
        <xsl:apply-templates select="node()[position() > 1][not(self::h:div[@class = 'role-section'])]"/>
      </xsl:element>
      <xsl:apply-templates select="h:div[@class = 'role-section']" mode="topic"/>
    </xsl:element>
  </xsl:template>

  <!-- In a single topic, sections cannot nest: each is one section. -->
  <xsl:template match="h:div[@class = 'role-section']" mode="section">
    <section>
      <xsl:attribute name="id"><xsl:call-template name="section-id"/></xsl:attribute>
      <title><xsl:apply-templates select="*[1]/node()"/></title>
      <xsl:apply-templates select="node()[position() > 1][not(self::h:div[@class = 'role-section'])]"/>
    </section>
  </xsl:template>

  <xsl:template match="h:div[@class = 'role-footnotes']"/>

  <xsl:template match="h:div">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="h:h1|h:h2|h:h3|h:h4|h:h5|h:h6">
    <p><b><xsl:apply-templates/></b></p>
  </xsl:template>

  <!-- Blocks ============================================================ -->

  <xsl:template match="h:p|h:ul|h:ol|h:li|h:pre|h:b|h:i|h:u|h:sup|h:sub">
    <xsl:element name="{local-name()}"><xsl:apply-templates/></xsl:element>
  </xsl:template>

  <xsl:template match="h:blockquote">
    <lq><xsl:apply-templates/></lq>
  </xsl:template>

  <xsl:template match="h:table">
    <xsl:call-template name="cals-table">
      <xsl:with-param name="element" select="'table'"/>
    </xsl:call-template>
  </xsl:template>

  <!-- Inlines =========================================================== -->

  <xsl:template match="h:strong">
    <b><xsl:apply-templates/></b>
  </xsl:template>

  <xsl:template match="h:em">
    <i><xsl:apply-templates/></i>
  </xsl:template>

  <xsl:template match="h:code|h:tt|h:kbd|h:samp">
    <tt><xsl:apply-templates/></tt>
  </xsl:template>

  <xsl:template match="h:br">
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="h:a[@href]">
    <xsl:choose>
      <xsl:when test="starts-with(@href, '#')">
        <xsl:variable name="target" select="key('id', substring(@href, 2))"/>
        <xsl:variable name="section" select="$target/ancestor::h:div[@class = 'role-section'][1]"/>
        <xsl:variable name="topic">
          <xsl:choose>
            <xsl:when test="$single or not($section)"><xsl:value-of select="$root-id"/></xsl:when>
            <xsl:otherwise>
              <xsl:for-each select="$section"><xsl:call-template name="section-id"/></xsl:for-each>
            </xsl:otherwise>
          </xsl:choose>
        </xsl:variable>
        <xsl:choose>
          <xsl:when test="not($target)"><xsl:apply-templates/></xsl:when>
          <xsl:when test="$target = $section/*[1] and not($single)">
            <xref href="#{$topic}"><xsl:apply-templates/></xref>
          </xsl:when>
          <xsl:otherwise>
            <xref href="#{$topic}/{substring(@href, 2)}"><xsl:apply-templates/></xref>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:otherwise>
        <xref href="{@href}" scope="external" format="html"><xsl:apply-templates/></xref>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="h:a[@id and not(@href)]">
    <ph id="{@id}"/>
  </xsl:template>

  <xsl:template match="h:img">
    <image href="{@src}">
      <xsl:if test="@width">
        <xsl:attribute name="width"><xsl:value-of select="@width"/>px</xsl:attribute>
        <xsl:attribute name="height"><xsl:value-of select="@height"/>px</xsl:attribute>
      </xsl:if>
      <xsl:if test="normalize-space(@alt)"><alt><xsl:value-of select="@alt"/></alt></xsl:if>
    </image>
  </xsl:template>

  <xsl:template match="h:object[@type = 'application/mathml+xml']|mml:math">
    <ph outputclass="equation"><xsl:value-of select="."/></ph>
  </xsl:template>

  <xsl:template match="h:sup[@class = 'role-footnote-ref']">
    <fn><xsl:apply-templates select="key('id', substring-after(h:a/@href, '#'))/node()"/></fn>
  </xsl:template>

  <xsl:template match="h:a[@class = 'role-footnote-number']"/>

  <xsl:template match="h:span[@class = 'role-index-term']">
    <indexterm>
      <xsl:choose>
        <xsl:when test="contains(@title, ':')">
          <xsl:value-of select="substring-before(@title, ':')"/>
          <indexterm><xsl:value-of select="substring-after(@title, ':')"/></indexterm>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="@title"/></xsl:otherwise>
      </xsl:choose>
    </indexterm>
  </xsl:template>

  <xsl:template match="h:*">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="processing-instruction()|comment()"/>
</xsl:stylesheet>
