-- Furniture state "idle": hands over to a state pushed onto the item's stack (a door's "open" or
-- "close"); the item then comes back to a new idle state once that one has finished.

function update(state, item, delta)
	if not item:hasNextState() then
		return
	end
	local stack = item.stateMachine:getStateStack()
	for i = 0, stack.size - 1 do
		if stack:get(i) ~= state then
			item:enterNextState()
			return
		end
	end
end
