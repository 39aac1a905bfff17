// Session values in /user: POST /cart.groovy?item=fig adds an item to this session's cart (the
// response sets the zsessionid cookie); GET shows it. A request without the cookie sees no cart.
def onPOST() {
    user.cart = (user.cart ?: []) + [request.params.item ?: 'apple']
    println "cart=${user.cart}"
}

def onGET() {
    println "cart=${user.cart ?: []}"
}
