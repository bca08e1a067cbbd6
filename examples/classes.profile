ring = blue
donor = red
acceptor = #008000
donor/acceptor = purple
other = olive
