// POST a multipart form: prints each field and each uploaded file's name and size.
def onPOST() {
    zlist('/request/params').each { name -> println "field ${name}=${zget('/request/params/' + name)}" }
    zlist('/request/files').each { name ->
        zget("/request/files/${name}#*").each { f -> println "file ${name}: ${f.filename} ${new File(f.path).length()} bytes" }
    }
}
