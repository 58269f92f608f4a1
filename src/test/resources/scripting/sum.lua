function sum(a, b)
	return a + b, "done"
end
