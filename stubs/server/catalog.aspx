<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0">
  <dict>
    <key>volumes</key>
    <array>
      <dict>
        <key>volumeId</key><string>com.valvodex.symapix.vol.3010</string>
        <key>name</key><string>Starter Pack</string>
        <key>info</key><string>Three small puzzles to try, free of charge.</string>
        <key>price</key><string></string>
        <key>priceValue</key><integer>0</integer>
        <key>order</key><integer>3010</integer>
        <key>tabletOnly</key><false/>
        <key>volumeUrl</key><string>volumes/3010.xml</string>
        <key>infoUrl</key><string>products/3010.plist</string>
        <key>smallUrl</key><string>products/3010-small.png</string>
        <key>largeUrl</key><string>products/3010-large.png</string>
      </dict>
      <dict>
        <key>volumeId</key><string>com.valvodex.symapix.vol.3020</string>
        <key>name</key><string>Challenge Pack 1</string>
        <key>info</key><string>Three puzzles for players who know the rules.</string>
        <key>price</key><string>$1.99</string>
        <key>priceValue</key><real>1.99</real>
        <key>order</key><integer>3020</integer>
        <key>tabletOnly</key><false/>
        <key>volumeUrl</key><string>volumes/3020.xml</string>
        <key>infoUrl</key><string>products/3020.plist</string>
        <key>smallUrl</key><string>products/3020-small.png</string>
        <key>largeUrl</key><string>products/3020-large.png</string>
      </dict>
      <dict>
        <key>volumeId</key><string>com.valvodex.symapix.vol.3030</string>
        <key>name</key><string>Big Grids</string>
        <key>info</key><string>Large grids made for the bigger screen of a tablet.</string>
        <key>price</key><string>$2.99</string>
        <key>priceValue</key><real>2.99</real>
        <key>order</key><integer>3030</integer>
        <key>tabletOnly</key><true/>
        <key>volumeUrl</key><string>volumes/3030.xml</string>
        <key>infoUrl</key><string>products/3030.plist</string>
        <key>smallUrl</key><string>products/3030-small.png</string>
        <key>largeUrl</key><string>products/3030-large.png</string>
      </dict>
      <dict><key>volumeId</key><string>com.valvodex.symapix.vol.1020</string><key>volumeUrl</key><string>volumes/1020.xml</string></dict>
      <dict><key>volumeId</key><string>com.valvodex.symapix.vol.1040</string><key>volumeUrl</key><string>volumes/1040.xml</string></dict>
      <dict><key>volumeId</key><string>com.valvodex.symapix.vol.1</string><key>volumeUrl</key><string>volumes/1.xml</string></dict>
      <dict><key>volumeId</key><string>com.valvodex.symapix.vol.2</string><key>volumeUrl</key><string>volumes/2.xml</string></dict>
    </array>
  </dict>
</plist>
