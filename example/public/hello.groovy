// GET /hello.groovy?name=Ann prints "Hello Ann"; other methods give 405 (only onGET is defined).
def onGET() {
    def name = request.params.name ?: 'world'
    logger.INFO({"hello.groovy greets {0}"}, name)
    println "Hello ${name}"
}
