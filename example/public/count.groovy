// Each request adds one to /app/count, which every request (and the next one) sees.
app.count = (app.count ?: 0) + 1
println "count=${app.count}"
