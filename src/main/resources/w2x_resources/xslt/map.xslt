<?xml version="1.0" encoding="UTF-8"?>
<!-- A DITA map from the DITA composite made by topic.xslt with single-topic
     "no": writes one topic file per topic, down to section-depth levels, and
     the map referencing them.
     Parameters:
     output-path: the URL of the folder of the map.
     topic-path: the folder of the topic files, relative to output-path
       ("" by default).
     section-depth: the levels of topics written to files of their own (1 by
       default); the deeper topics stay nested in their parent.
     topic-type: the type of the topicrefs ("topic" by default). -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:xsltc="http://xml.apache.org/xalan/xsltc"
  extension-element-prefixes="xsltc">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:param name="output-path" select="''"/>
  <xsl:param name="topic-path" select="''"/>
  <xsl:param name="section-depth" select="1"/>
  <xsl:param name="topic-type" select="'topic'"/>

  <!-- Set by bookmap.xslt. -->
  <xsl:variable name="bookmap" select="false()"/>

  <xsl:variable name="folder">
    <xsl:if test="normalize-space($topic-path)">
      <xsl:value-of select="concat(normalize-space($topic-path), '/')"/>
    </xsl:if>
  </xsl:variable>
  <xsl:variable name="dir"
    select="concat(substring-after($output-path, 'file:'), $folder)"/>
  <!-- From a topic file back to the folder of the map. -->
  <xsl:variable name="up">
    <xsl:call-template name="up">
      <xsl:with-param name="path" select="$folder"/>
    </xsl:call-template>
  </xsl:variable>
  <xsl:variable name="title"
    select="normalize-space(/processing-instruction('w2x-title') |
                            /*/processing-instruction('w2x-title'))"/>

  <xsl:template name="up">
    <xsl:param name="path"/>
    <xsl:if test="contains($path, '/')">
      <xsl:if test="substring-before($path, '/') != '.'">../</xsl:if>
      <xsl:call-template name="up">
        <xsl:with-param name="path" select="substring-after($path, '/')"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template match="/">
    <xsl:variable name="topics" select="/dita/*|/*[not(self::dita)]"/>
    <xsl:choose>
      <xsl:when test="$bookmap">
        <xsl:text disable-output-escaping="yes">&lt;!DOCTYPE bookmap PUBLIC "-//OASIS//DTD DITA BookMap//EN" "bookmap.dtd"&gt;&#10;</xsl:text>
        <bookmap>
          <booktitle><mainbooktitle><xsl:value-of select="$title"/></mainbooktitle></booktitle>
          <xsl:apply-templates select="$topics" mode="ref"/>
        </bookmap>
      </xsl:when>
      <xsl:otherwise>
        <xsl:text disable-output-escaping="yes">&lt;!DOCTYPE map PUBLIC "-//OASIS//DTD DITA Map//EN" "map.dtd"&gt;&#10;</xsl:text>
        <map>
          <title><xsl:value-of select="$title"/></title>
          <xsl:apply-templates select="$topics" mode="ref"/>
        </map>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*" mode="ref">
    <xsl:param name="depth" select="1"/>
    <xsl:variable name="file" select="concat(@id, '.dita')"/>
    <xsltc:output file="{$dir}{$file}">
      <xsl:text disable-output-escaping="yes">&lt;!DOCTYPE </xsl:text>
      <xsl:value-of select="local-name()"/>
      <xsl:choose>
        <xsl:when test="self::concept"> PUBLIC "-//OASIS//DTD DITA Concept//EN" "concept.dtd"</xsl:when>
        <xsl:otherwise> PUBLIC "-//OASIS//DTD DITA Topic//EN" "topic.dtd"</xsl:otherwise>
      </xsl:choose>
      <xsl:text disable-output-escaping="yes">&gt;&#10;</xsl:text>
      <xsl:apply-templates select="." mode="copy">
        <xsl:with-param name="depth" select="$depth"/>
      </xsl:apply-templates>
    </xsltc:output>
    <xsl:variable name="ref">
      <xsl:choose>
        <xsl:when test="$bookmap and $depth = 1">chapter</xsl:when>
        <xsl:otherwise>topicref</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:element name="{$ref}">
      <xsl:attribute name="href"><xsl:value-of select="concat($folder, $file)"/></xsl:attribute>
      <xsl:attribute name="type">
        <xsl:value-of select="substring('topic', 1, 5 * not(normalize-space($topic-type)))"/>
        <xsl:value-of select="normalize-space($topic-type)"/>
      </xsl:attribute>
      <xsl:if test="$depth &lt; $section-depth">
        <xsl:apply-templates select="topic|concept" mode="ref">
          <xsl:with-param name="depth" select="$depth + 1"/>
        </xsl:apply-templates>
      </xsl:if>
    </xsl:element>
  </xsl:template>

  <xsl:template match="*" mode="copy">
    <xsl:param name="depth"/>
    <xsl:copy>
      <xsl:apply-templates select="@*" mode="copy"/>
      <xsl:for-each select="node()">
        <xsl:if test="not((self::topic or self::concept) and $depth &lt; $section-depth)">
          <xsl:apply-templates select="." mode="copy">
            <xsl:with-param name="depth" select="$depth + 1"/>
          </xsl:apply-templates>
        </xsl:if>
      </xsl:for-each>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="image/@href[not(contains(., ':'))]" mode="copy">
    <xsl:attribute name="href"><xsl:value-of select="concat($up, .)"/></xsl:attribute>
  </xsl:template>

  <!-- A link to another topic file. -->
  <xsl:template match="xref/@href[starts-with(., '#')]" mode="copy">
    <xsl:variable name="id" select="substring-before(concat(substring(., 2), '/'), '/')"/>
    <xsl:variable name="topic" select="//*[@id = $id][self::topic or self::concept]"/>
    <xsl:variable name="file" select="$topic/ancestor-or-self::*[self::topic or self::concept]
      [count(ancestor::topic | ancestor::concept) &lt; $section-depth][1]/@id"/>
    <xsl:attribute name="href">
      <xsl:if test="$file"><xsl:value-of select="concat($file, '.dita')"/></xsl:if>
      <xsl:value-of select="."/>
    </xsl:attribute>
  </xsl:template>

  <xsl:template match="@*|text()|processing-instruction()|comment()" mode="copy">
    <xsl:copy/>
  </xsl:template>
</xsl:stylesheet>
