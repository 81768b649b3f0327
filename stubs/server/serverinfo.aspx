<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0">
  <dict>
    <key>Time offset</key><string>-60000</string>
  </dict>
</plist>
