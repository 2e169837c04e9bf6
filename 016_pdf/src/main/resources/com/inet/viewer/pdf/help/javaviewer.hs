<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
    <title>PDF Viewer</title>
</helpset>
