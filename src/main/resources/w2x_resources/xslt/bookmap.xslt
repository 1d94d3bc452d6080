<?xml version="1.0" encoding="UTF-8"?>
<!-- A DITA bookmap from the DITA composite made by topic.xslt with
     single-topic "no": same as map.xslt (same parameters), the top topics
     being chapters. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="map.xslt"/>

  <xsl:variable name="bookmap" select="true()"/>
</xsl:stylesheet>
