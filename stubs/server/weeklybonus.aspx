<?xml version="1.0" encoding="UTF-8"?>
<volume nextUpdateDate="2027-12-13 00:00:00">
<spzcaf:puzzle xmlns:spzcaf="urn:spzcaf" mask="3" publishStartDate="2026-12-07 00:00:00" publishStopDate="2027-12-07 00:00:00">
  <header>
    <code family="SAP" variant="01" model="1"/>
    <serialNumber>900001</serialNumber>
    <properties>
      <numeric name="width" value="2"/> <numeric name="height" value="2"/>
      <numeric name="difficulty" value="1"/> <numeric name="dots" value="1"/>
      <text name="name">Puzzle 1</text>
    </properties>
  </header>
  <data>
    <palette><color rgb="FFFFFF"/><color rgb="3060C0"/><color rgb="C03030"/></palette>
    <dot id="0" color="1" x="0" y="0" shift="3"/>
    <solution>
      <row>0 0</row>
      <row>0 0</row>
    </solution>
  </data>
</spzcaf:puzzle>
<spzcaf:puzzle xmlns:spzcaf="urn:spzcaf" mask="3" publishStartDate="2026-12-08 00:00:00" publishStopDate="2027-12-08 00:00:00">
  <header>
    <code family="SAP" variant="01" model="1"/>
    <serialNumber>900002</serialNumber>
    <properties>
      <numeric name="width" value="3"/> <numeric name="height" value="1"/>
      <numeric name="difficulty" value="2"/> <numeric name="dots" value="1"/>
      <text name="name">Puzzle 2</text>
    </properties>
  </header>
  <data>
    <palette><color rgb="FFFFFF"/><color rgb="3060C0"/><color rgb="C03030"/></palette>
    <dot id="0" color="1" x="1" y="0" shift="0"/>
    <solution>
      <row>0 0 0</row>
    </solution>
  </data>
</spzcaf:puzzle>
<spzcaf:puzzle xmlns:spzcaf="urn:spzcaf" mask="3" publishStartDate="2026-12-09 00:00:00" publishStopDate="2027-12-09 00:00:00">
  <header>
    <code family="SAP" variant="01" model="1"/>
    <serialNumber>900003</serialNumber>
    <properties>
      <numeric name="width" value="4"/> <numeric name="height" value="2"/>
      <numeric name="difficulty" value="3"/> <numeric name="dots" value="2"/>
      <text name="name">Puzzle 3</text>
    </properties>
  </header>
  <data>
    <palette><color rgb="FFFFFF"/><color rgb="3060C0"/><color rgb="C03030"/></palette>
    <dot id="0" color="1" x="0" y="0" shift="3"/>
    <dot id="1" color="2" x="2" y="0" shift="3"/>
    <solution>
      <row>0 0 1 1</row>
      <row>0 0 1 1</row>
    </solution>
  </data>
</spzcaf:puzzle>
<spzcaf:puzzle xmlns:spzcaf="urn:spzcaf" mask="3" publishStartDate="2026-12-10 00:00:00" publishStopDate="2027-12-10 00:00:00">
  <header>
    <code family="SAP" variant="01" model="1"/>
    <serialNumber>900004</serialNumber>
    <properties>
      <numeric name="width" value="2"/> <numeric name="height" value="2"/>
      <numeric name="difficulty" value="1"/> <numeric name="dots" value="1"/>
      <text name="name">Puzzle 4</text>
    </properties>
  </header>
  <data>
    <palette><color rgb="FFFFFF"/><color rgb="3060C0"/><color rgb="C03030"/></palette>
    <dot id="0" color="1" x="0" y="0" shift="3"/>
    <solution>
      <row>0 0</row>
      <row>0 0</row>
    </solution>
  </data>
</spzcaf:puzzle>
</volume>
